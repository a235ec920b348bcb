/*
 * Lets the signed-in user edit their title, first name, last name and phone. onCreate loads the
 * account details from ApiService, showData fills the form from them, and the Save button runs
 * validate and then update. loadData switches between three states based on the response: a
 * progress bar, the form, and an error panel with a Retry button. accountDetail keeps the last
 * loaded account, and update sends its username and email back unchanged, so a load must succeed
 * before a save. Both requests share one disposable field, which onDestroy disposes.
 */
package com.ralbelor.v2.setting

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.ralbelor.R
import com.ralbelor.activity.BaseActivity
import com.ralbelor.api.RestClient
import com.ralbelor.api.models.AccountDetail
import com.ralbelor.api.service.ApiService
import com.ralbelor.app.UserInfo
import com.ralbelor.custom.CMButton
import com.google.android.material.textfield.TextInputLayout
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

class EditProfileActivity : BaseActivity() {

    /**
     * Created in onCreate before the first loadData call, and every request in this screen goes
     * through it.
     */
    private lateinit var service: ApiService
    private var disposable: Disposable? = null
    /**
     * Stays null until a load succeeds; update reads the username and email from it.
     */
    private var accountDetail: AccountDetail? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        setActionBarTitle(getString(R.string.edit_profile))

        findViewById<CMButton>(R.id.btnSave).setOnClickListener { update() }
        findViewById<CMButton>(R.id.btnRetry).setOnClickListener { loadData() }

        service = RestClient.getInstance().createService(ApiService::class.java)
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes whichever request was started last, so its callbacks do not update the views of
        // a destroyed activity.
        disposable?.dispose()
    }

    private fun loadData() {
        findViewById<ProgressBar>(R.id.pgbLoading).visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the form's space in the layout while it loads.
        findViewById<ScrollView>(R.id.vwContent).visibility = View.INVISIBLE
        findViewById<LinearLayout>(R.id.vwError).visibility = View.GONE

        disposable = service.getAccountDetails()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    findViewById<ProgressBar>(R.id.pgbLoading).visibility = View.GONE
                    // isOk is the API's own success flag, so a response that arrives can still
                    // fail, and then its errorMessage fills the error panel.
                    if (it.isOk) {
                        accountDetail = it.data
                        findViewById<ScrollView>(R.id.vwContent).visibility = View.VISIBLE
                        // A successful response is expected to carry data, and the non-null
                        // assertion throws if it does not.
                        showData(it.data!!)
                    }
                    else {
                        findViewById<LinearLayout>(R.id.vwError).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tvError).text = it.errorMessage
                    }
                },
                {
                    // A thrown error, such as a network failure, also shows the error panel so the
                    // user can press Retry.
                    findViewById<ProgressBar>(R.id.pgbLoading).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.vwError).visibility = View.VISIBLE
                    it.printStackTrace()
                })
    }

    private fun showData(data: AccountDetail) {
        findViewById<TextInputLayout>(R.id.tilTitle).editText?.setText(data.title)
        findViewById<TextInputLayout>(R.id.tilFirstName).editText?.setText(data.givenName)
        findViewById<TextInputLayout>(R.id.tilLastName).editText?.setText(data.surname)
        findViewById<TextInputLayout>(R.id.tilPhone).editText?.setText(data.phone)

        val adapter = ArrayAdapter<String>(this,
            android.R.layout.simple_list_item_1, resources.getStringArray(R.array.titles))
        (findViewById<TextInputLayout>(R.id.tilTitle).editText as AutoCompleteTextView).apply {
            setAdapter(adapter)
            keyListener = null
        }
    }

    private fun update() {
        // Stops before any request if a field is blank, because validate has already marked each
        // blank field.
        if (!validate()) {
            return
        }

        showLoading()
        // The arguments go in the order username, last name, first name, phone, title, email, and
        // the form values are trimmed. The username and email come from the loaded account, not
        // from the form.
        disposable = service.updateAccount(accountDetail!!.username,
            findViewById<TextInputLayout>(R.id.tilLastName).editText!!.text.trim().toString(),
            findViewById<TextInputLayout>(R.id.tilFirstName).editText!!.text.trim().toString(),
            findViewById<TextInputLayout>(R.id.tilPhone).editText!!.text.trim().toString(),
            findViewById<TextInputLayout>(R.id.tilTitle).editText!!.text.trim().toString(),
            accountDetail!!.email)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    hideLoading()
                    if (it.isOk) {
                        // Keeps the cached logged-in user's name in step with the server's display
                        // name. It becomes null if the response has no data.
                        UserInfo.getUserLoggedIn().name = it.data?.displayName
                        Toast.makeText(this@EditProfileActivity, R.string.update_profile_success,
                            Toast.LENGTH_SHORT).show()
                        // Waiting 500 ms before finishing lets the success toast appear before the
                        // screen closes.
                        findViewById<CMButton>(R.id.btnSave).postDelayed({ finish() }, 500)
                    }
                    else
                        showError(it.errorMessage)
                },
                {
                    hideLoading()
                    showError(it.localizedMessage)
                    it.printStackTrace()
                }
            )
    }

    /**
     * Checks all four fields without stopping at the first failure, so every blank field shows its
     * error at once and fields that are now filled have their errors cleared. Text is trimmed, so
     * a field holding only spaces counts as empty, and so does a missing edit text.
     */
    private fun validate(): Boolean {
        var pass = true
        findViewById<TextInputLayout>(R.id.tilTitle).apply {
            if (editText?.text?.trim().isNullOrEmpty()) {
                error = getString(R.string.required_field_error)
                pass = false
            }
            else error = null
        }

        findViewById<TextInputLayout>(R.id.tilFirstName).apply {
            if (editText?.text?.trim().isNullOrEmpty()) {
                error = getString(R.string.required_field_error)
                pass = false
            }
            else error = null
        }

        findViewById<TextInputLayout>(R.id.tilLastName).apply {
            if (editText?.text?.trim().isNullOrEmpty()) {
                error = getString(R.string.required_field_error)
                pass = false
            }
            else error = null
        }

        findViewById<TextInputLayout>(R.id.tilPhone).apply {
            if (editText?.text?.trim().isNullOrEmpty()) {
                error = getString(R.string.required_field_error)
                pass = false
            }
            else error = null
        }

        return pass
    }
}

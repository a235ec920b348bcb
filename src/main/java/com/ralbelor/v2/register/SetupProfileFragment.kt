/*
 * Runs the final registration form. The fields are prefilled from the hosting RegisterActivity,
 * and one shared watcher checks them again after each edit to enable the next button. Submitting
 * sends a register call with these fields plus the activity's inviteCode, phone, organisation
 * identifier, googleId, push token and device id. The call runs on the io scheduler and reports on
 * the main thread: on success the activity's registerDone gets the username and password,
 * otherwise an error is shown. The request's Disposable is disposed when the view is destroyed.
 */
package com.ralbelor.v2.register

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import com.ralbelor.R
import com.ralbelor.activity.RegisterActivity
import com.ralbelor.api.RestClient
import com.ralbelor.api.service.ApiService
import com.ralbelor.fragment.BaseFragment
import com.ralbelor.helper.TrackingHelper
import com.ralbelor.util.ActivityUtil
import com.ralbelor.util.Util
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_setup_profile.*

/**
 * Last registration step: the user's names, username, email and password. The account is created
 * with everything the earlier steps collected, and the new credentials go back to the login
 * screen through RegisterActivity.registerDone.
 */
class SetupProfileFragment : BaseFragment() {

    // Assigned at the end of onViewCreated. Clicks are handled on the main thread only after that
    // method returns, so register finds it set.
    private lateinit var apiService: ApiService
    // The running register request, disposed in onDestroyView.
    private var disposable: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_setup_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // An invited user comes with the names the organisation entered, and the email of the
        // earlier step is kept.
        getRegisterActivity()?.let { activity ->
            activity.user?.let { user ->
                etGivenName.setText(user.firstName ?: "")
                etSurname.setText(user.lastName ?: "")
                etUsername.setText(user.username ?: "")
            }
            activity.email?.let {
                etEmail.setText(it)
            }
        }

        // One watcher serves all six fields, because any edit can change whether the form is
        // complete.
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                checkValid()
            }
        }
        listOf(etGivenName, etSurname, etUsername, etEmail, etPassword, etConfirmPassword).forEach {
            it.addTextChangedListener(watcher)
        }
        // The keyboard's done action on the last field submits the same way as the button, but
        // only while the form is valid. Returning false otherwise leaves the action to its default
        // handling.
        etConfirmPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE && btnNext.isEnabled) {
                btnNext.callOnClick()
                true
            } else false
        }
        btnNext.setOnClickListener {
            register()
        }
        // Sets the button once for the prefilled values; those setText calls ran before the
        // watcher was added, so they didn't trigger it.
        checkValid()

        apiService = RestClient.getInstance().createService(ApiService::class.java)
    }

    override fun onResume() {
        super.onResume()
        TrackingHelper.trackScreen("Setup Profile", SetupProfileFragment::class.java)
    }

    // Null when the fragment is detached or hosted by another activity; the callers then do
    // nothing.
    private fun getRegisterActivity(): RegisterActivity? = activity as? RegisterActivity

    /**
     * Every field is needed and the email must look valid; the passwords are compared on submit.
     */
    private fun checkValid() {
        // Names and username must not be blank, and the email is checked after trimming. Passwords
        // only have to be non-empty, so a password made of spaces passes. For example, a username
        // of three spaces keeps the button disabled.
        btnNext.isEnabled = etGivenName.text.isNotBlank() && etSurname.text.isNotBlank()
                && etUsername.text.isNotBlank() && Util.isValidEmail(etEmail.text.trim())
                && etPassword.text.isNotEmpty() && etConfirmPassword.text.isNotEmpty()
    }

    private fun register() {
        hideKeyboard(etConfirmPassword)

        val password = etPassword.text.toString()
        // Only submitting compares the passwords. On a mismatch the error goes on the confirm
        // field and nothing is sent.
        if (password != etConfirmPassword.text.toString()) {
            etConfirmPassword.error = getString(R.string.password_not_match_error)
            return
        }
        val activity = getRegisterActivity() ?: return
        // The same trimmed username is later handed to registerDone, so the login screen gets
        // exactly what was registered.
        val username = etUsername.text.toString().trim()

        showLoading()

        // Missing activity values are sent as empty strings, while an empty push token is sent as
        // null.
        disposable = apiService.register("https://backend.medapp.example/api/register",
            activity.inviteCode ?: "",
            activity.phone ?: "",
            username,
            etEmail.text.toString().trim(),
            password,
            etGivenName.text.toString().trim(),
            etSurname.text.toString().trim(),
            activity.org?.identifier ?: "",
            activity.googleId ?: "",
            activity.getFCMToken().ifEmpty { null },
            ActivityUtil.getDeviceId(activity),
            "3")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Loading is hidden before either outcome is handled.
                hideLoading()

                if (it.isOk()) {
                    // The activity is looked up again because the fragment may have been detached
                    // while the request ran; in that case registerDone is skipped.
                    getRegisterActivity()?.registerDone(username, password)
                } else {
                    showError(it.errorMessage)
                }
            }, {
                hideLoading()
                it.printStackTrace()
                // A request that fails without any response gets the generic message instead of a
                // server one.
                showError(getString(R.string.unknown_error))
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // A request still running must not touch the views after they are gone.
        disposable?.dispose()
        disposable = null
    }
}

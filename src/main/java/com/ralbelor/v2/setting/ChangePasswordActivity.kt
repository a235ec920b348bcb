/*
 * Lets the signed-in user change their password. The save button runs validate() and then
 * update(). update() sends the username and the three trimmed field values through
 * ApiService.updatePassword. It does the network work on an IO thread and handles the reply on the
 * main thread. A successful reply stores the new password in UserInfo and shows a dialog that logs
 * out. Any other reply or error shows a message. onCreate must assign service before update()
 * runs.
 */
package com.ralbelor.v2.setting

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.ralbelor.R
import com.ralbelor.activity.BaseActivity
import com.ralbelor.api.RestClient
import com.ralbelor.api.service.ApiService
import com.ralbelor.app.UserInfo
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_change_password.*

class ChangePasswordActivity : BaseActivity() {

    // Holds the latest request's subscription so onDestroy can cancel it.
    private var disposable: Disposable? = null
    private lateinit var service: ApiService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        setActionBarTitle(getString(R.string.change_password))

        btnSave.setOnClickListener {
            update()
        }

        // create service
        service = RestClient.getInstance().createService(ApiService::class.java)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops the callbacks from touching views and dialogs after the activity is
        // gone.
        disposable?.dispose()
    }

    private fun update() {
        // Invalid input returns before the loading indicator appears, so no hideLoading() call is
        // needed.
        if (!validate()) return
        showLoading()

        val username = UserInfo.getUsername()
        val currentPassword = tilCurrentPassword.editText!!.text.trim().toString()
        val newPassword = tilNewPassword.editText!!.text.trim().toString()
        val confirmPassword = tilConfirmNewPassword.editText!!.text.trim().toString()

        disposable =
            service.updatePassword(username, currentPassword, newPassword, confirmPassword)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    hideLoading()
                    if (it.isOk) {
                        // The local copy of the password changes only after the server reports
                        // isOk.
                        UserInfo.setPassword(newPassword)
                        showSuccess()
                    } else
                        showError(it.errorMessage)
                }, {
                    // Transport or parsing failures land here. Loading is hidden first so the
                    // error shows without the indicator.
                    hideLoading()
                    showError(it.localizedMessage)
                    it.printStackTrace()
                })
    }

    private fun validate(): Boolean {
        // No early return: all three fields are checked, so every field's error shows at once. For
        // example, an empty current password plus a mismatched confirmation flags both and returns
        // false.
        var isValid = true

        val currentPassword = tilCurrentPassword.editText?.text?.trim()
        if (currentPassword.isNullOrEmpty()) {
            tilCurrentPassword.error = getString(R.string.required_field_error)
            isValid = false
        } else
            tilCurrentPassword.error = null

        val newPassword = tilNewPassword.editText?.text?.trim()
        if (newPassword.isNullOrEmpty()) {
            tilNewPassword.error = getString(R.string.required_field_error)
            isValid = false
        } else
            tilNewPassword.error = null

        val confirmNewPassword = tilConfirmNewPassword.editText?.text?.trim()
        if (confirmNewPassword.isNullOrEmpty()) {
            tilConfirmNewPassword.error = getString(R.string.required_field_error)
            isValid = false
        } else if (newPassword != confirmNewPassword) {
            tilConfirmNewPassword.error = getString(R.string.password_not_match_error)
            isValid = false
        } else
            tilConfirmNewPassword.error = null

        return isValid
    }

    private fun showSuccess() {
        // The dialog can't be dismissed by back or an outside tap, so OK and its logout() is the
        // only way out.
        AlertDialog.Builder(this)
            .setTitle(R.string.update_password_success)
            .setMessage(R.string.sign_in_to_sync_data)
            .setPositiveButton(R.string.ok) { _, _ ->
                logout()
            }
            .setCancelable(false)
            .show()
    }
}

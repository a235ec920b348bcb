/*
 * Lets the user type the verification code sent during registration, confirm it with the server,
 * or ask for it to be sent again. The host RegisterActivity supplies the delivery method ("phone"
 * or anything else, treated as email) and the matching phone number or email address.
 * onViewCreated wires the input and buttons and creates apiService, which verifyCode and
 * resendCode both need. Each request runs on the IO scheduler and reports back on the main thread,
 * and its subscription is kept so onDestroyView can cancel it.
 */
package com.ralbelor.v2.register

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.ralbelor.R
import com.ralbelor.activity.RegisterActivity
import com.ralbelor.api.RestClient
import com.ralbelor.api.service.ApiService
import com.ralbelor.fragment.BaseFragment
import com.ralbelor.helper.TrackingHelper
import com.redmadrobot.inputmask.MaskedTextChangedListener
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_verify_code.*
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener

class VerifyCodeFragment : BaseFragment() {

    private var maskedListener: MaskedTextChangedListener? = null
    /**
     * Holds only the digits taken from the mask, so Next is enabled by a single digit, not only
     * when all four are typed.
     */
    private var code = ""
    private lateinit var apiService: ApiService

    /**
     * Holds the latest request only, and each new request replaces it.
     */
    private var disposable: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_verify_code, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The mask "[0000]" accepts up to four digits, and extractedValue drops the formatting, so
        // typing 1 then 2 gives "12".
        maskedListener = MaskedTextChangedListener.installOn(etCode, "[0000]", object : MaskedTextChangedListener.ValueListener {
            override fun onTextChanged(maskFilled: Boolean, extractedValue: String, formattedValue: String) {
                code = extractedValue

                btnNext.isEnabled = code.isNotEmpty()
            }
        })
        etCode.hint = "- - - -"
        // Returning true consumes the Done action, while false leaves it to the default handling,
        // for example when no digits have been entered yet.
        etCode.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE && btnNext.isEnabled) {
                btnNext.callOnClick()
                true
            } else false
        }
        // Posting delays the focus request until the view is attached and laid out.
        etCode.post {
            etCode.requestFocus()
        }
        tvEnterCode.setText(if (getVerifyCodeMethod() == "phone") R.string.enter_verification_code else R.string.enter_verification_code_email)
        btnNext.setOnClickListener {
            verifyCode()
        }
        tvResendCode.setOnClickListener {
            confirmResendCode()
        }
        // Sets the button from the current code before any typing happens, so an empty code starts
        // it disabled.
        btnNext.isEnabled = code.isNotEmpty()

        apiService = RestClient.getInstance().createService(ApiService::class.java)
    }

    override fun onResume() {
        super.onResume()

        TrackingHelper.trackScreen("Verification Code", VerifyCodeFragment::class.java)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // In landscape, keep the bottom of the form visible when the keyboard toggles
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Any failure while registering the keyboard listener is printed and ignored, so the
            // screen still works without the auto-scroll.
            try {
                KeyboardVisibilityEvent.setEventListener(requireActivity(), viewLifecycleOwner, object : KeyboardVisibilityEventListener {
                    override fun onVisibilityChanged(isOpen: Boolean) {
                        (view as? ScrollView)?.apply {
                            post {
                                fullScroll(View.FOCUS_DOWN)
                            }
                        }
                    }
                })
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    private fun verifyCode() {
        hideKeyboard(etCode)

        showLoading()

        // With "phone" the phone number is sent, and with any other method the email address is
        // sent.
        disposable = if (getVerifyCodeMethod() == "phone") {
            apiService.confirmVerificationCode(getPhone(), getVerifyCodeMethod(), code)
        } else {
            apiService.confirmVerificationCodeEmail(getEmail(), getVerifyCodeMethod(), code)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ data ->
                hideLoading()

                // A reply with success false shows the server's message, and only a failed request
                // or response shows the generic error.
                if (data.success) {
                    (activity as? RegisterActivity)?.verifyCodeDone()
                } else {
                    showError(data.error)
                }
            }, { throwable ->
                hideLoading()

                throwable.printStackTrace()
                showError(getString(R.string.unknown_error))
            })
    }

    private fun resendCode() {
        showLoading()

        // Uses the same phone or email choice as verifyCode, but calls the send endpoints.
        disposable = if (getVerifyCodeMethod() == "phone") {
            apiService.sendVerificationCode(getPhone(), getVerifyCodeMethod())
        } else {
            apiService.sendVerificationCodeEmail(getEmail(), getVerifyCodeMethod())
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ data ->
                hideLoading()

                if (data.success) {
                    Toast.makeText(requireContext(), R.string.resend_verification_code_success, Toast.LENGTH_SHORT).show()
                } else {
                    showError(data.error)
                }
            }, { throwable ->
                hideLoading()

                throwable.printStackTrace()
                showError(getString(R.string.unknown_error))
            })
    }

    private fun confirmResendCode() {
        // The dialog names the address the code will go to, and nothing is sent unless the user
        // taps Yes.
        val sendTo = if (getVerifyCodeMethod() == "phone") getPhone() else getEmail()
        AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.resend_code_format, sendTo))
            .setPositiveButton(R.string.yes) { _, _ ->
                resendCode()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun getVerifyCodeMethod(): String {
        // Falls back to "phone" when the fragment is not attached to a RegisterActivity.
        return (activity as? RegisterActivity)?.verifyCodeMethod ?: "phone"
    }

    private fun getPhone(): String {
        // Returns an empty string when there is no RegisterActivity, and that value is still sent
        // to the server.
        return (activity as? RegisterActivity)?.phone ?: ""
    }

    private fun getEmail(): String {
        return (activity as? RegisterActivity)?.email ?: ""
    }

    override fun onDestroyView() {
        // Detaches the mask watcher from the EditText before the view goes away.
        maskedListener?.also {
            etCode.removeTextChangedListener(it)
        }
        etCode.onFocusChangeListener = null
        super.onDestroyView()

        // Disposing stops any pending callback from calling hideLoading or showError once the view
        // is gone.
        disposable?.dispose()
        disposable = null
    }
}

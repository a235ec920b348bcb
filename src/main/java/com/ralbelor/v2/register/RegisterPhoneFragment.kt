/*
 * Asks the backend to send a verification code to either a phone number or an email address, then
 * passes the method and value to the registration activity. verifyMethod, "phone" or "email",
 * picks which field is visible, which rule checkValid applies and which API call sendVerifyCode
 * makes. setVerifyMethod switches between the two. The phone field is driven by an input mask
 * whose unformatted digits are kept in phone, while the email field is read directly. The request
 * subscription is disposed in onDestroyView.
 */
package com.ralbelor.v2.register

import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ScrollView
import com.ralbelor.R
import com.ralbelor.activity.RegisterActivity
import com.ralbelor.api.RestClient
import com.ralbelor.api.service.ApiService
import com.ralbelor.fragment.BaseFragment
import com.ralbelor.helper.TrackingHelper
import com.ralbelor.util.Util
import com.redmadrobot.inputmask.MaskedTextChangedListener
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_phone.*
import kotlinx.android.synthetic.main.fragment_phone.view.*
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener

class RegisterPhoneFragment: BaseFragment() {

    /**
     * Only "phone" and "email" are ever assigned, and the switch link toggles between them.
     */
    private var verifyMethod = "phone"
    private var maskedListener: MaskedTextChangedListener? = null

    private lateinit var apiService: ApiService
    private var disposable: Disposable? = null
    /**
     * Holds the mask's extracted value without the dashes: typing 1234567890 displays 123-456-7890
     * while phone holds "1234567890".
     */
    private var phone = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_phone, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // installOn attaches the listener as a text watcher on the field; the reference is kept so
        // onDestroyView can detach it.
        maskedListener = MaskedTextChangedListener.installOn(
            requireView().etPhone,
            "[000]-[000]-[0000]",
            object : MaskedTextChangedListener.ValueListener {
                override fun onTextChanged(
                    maskFilled: Boolean,
                    extractedValue: String,
                    formattedValue: String
                ) {
                    // A partial entry such as "12" is also stored, and checkValid only requires
                    // phone to be non-empty.
                    phone = extractedValue
                    checkValid()
                }

            }
        )

        requireView().etPhone.hint = "123-456-7890"

        requireView().etEmail.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                checkValid()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        requireView().etPhone.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (btnNext.isEnabled) {
                    btnNext.callOnClick()
                    return@setOnEditorActionListener true
                }
            }
            false
        }

        requireView().etEmail.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (btnNext.isEnabled) {
                    btnNext.callOnClick()
                    return@setOnEditorActionListener true
                }
            }
            false
        }


        (activity as? RegisterActivity)?.email?.let {
            requireView().etEmail.setText(it)
            // The prefilled email stays editable unless it equals the user's email; with no user,
            // the comparison against null leaves it enabled.
            requireView().etEmail.isEnabled = it != (activity as? RegisterActivity)?.user?.email
        }

        requireView().btnNext.setOnClickListener {
            sendVerifyCode()
        }

        tvSwitchMethod.setOnClickListener {
            setVerifyMethod(if (verifyMethod == "phone") "email" else "phone")
        }

        apiService = RestClient.getInstance().createService(ApiService::class.java)

        // Applies the current method's labels and visibility, which also matters when the view is
        // recreated with the method last chosen.
        setVerifyMethod(verifyMethod)

        checkValid()
    }

    override fun onResume() {
        super.onResume()
        TrackingHelper.trackScreen("Enter Phone/Email", this::class.java)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Only in landscape, scrolls the root ScrollView to the bottom whenever the keyboard opens
        // or closes, so the lower controls stay reachable. The scroll is posted so it runs after
        // layout settles. The listener is bound to viewLifecycleOwner, and any exception while
        // registering is only printed.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            try {
                KeyboardVisibilityEvent.setEventListener(requireActivity(), viewLifecycleOwner, object : KeyboardVisibilityEventListener {
                    override fun onVisibilityChanged(isOpen: Boolean) {
                        (view as? ScrollView)?.let {
                            it.post {
                                it.fullScroll(View.FOCUS_DOWN)
                            }
                        }
                    }
                })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    private fun checkValid() {
        if (verifyMethod == "phone") {
            btnNext.isEnabled = phone.isNotEmpty()
        } else {
            // Surrounding whitespace is trimmed before validation, matching the trimmed value that
            // is sent and passed on.
            btnNext.isEnabled = Util.isValidEmail(etEmail.text.trim())
        }
    }

    private fun setVerifyMethod(method: String) {
        if (method == "email") {
            tvEnterPhoneOrEmail.setText(R.string.enter_email)
            tvSendMessage.setText(R.string.send_text_message_email)
            tvSwitchMethod.setText(R.string.use_phone)

            etEmail.visibility = View.VISIBLE
            etPhone.visibility = View.GONE
        } else {
            tvEnterPhoneOrEmail.setText(R.string.enter_phone)
            tvSendMessage.setText(R.string.send_text_message)
            tvSwitchMethod.setText(R.string.use_email)

            etEmail.visibility = View.GONE
            etPhone.visibility = View.VISIBLE
        }

        // The new method is stored only after the views are switched, so the checkValid call below
        // validates the field that is now visible.
        verifyMethod = method

        checkValid()
    }

    private fun sendVerifyCode() {
        hideKeyboard(etPhone)
        showLoading()

        // The phone path sends the extracted digits and the email path sends the field's text
        // without surrounding spaces. The method string goes along so the server can tell them
        // apart.
        val apiCall =
            if (verifyMethod == "phone")
                apiService.sendVerificationCode(phone, verifyMethod)
            else
                apiService.sendVerificationCodeEmail(etEmail.text.toString().trim(), verifyMethod)


        disposable = apiCall
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    hideLoading()

                    if (it.success) {
                        // The value handed to the activity is the same one that was sent: the
                        // extracted digits or the trimmed email.
                        if (verifyMethod == "phone") {
                            (activity as? RegisterActivity)?.setPhoneDone(verifyMethod, phone)
                        } else {
                            (activity as? RegisterActivity)?.setPhoneDone(verifyMethod, etEmail.text.toString().trim())
                        }
                    } else {
                        // A failed response shows the server's error text, while transport errors
                        // fall to the generic message below.
                        showError(it.error)
                    }

                }, {
                    hideLoading()
                    it.printStackTrace()
                    showError(getString(R.string.unknown_error))
                })
    }

    override fun onDestroyView() {

        // Both listeners are detached before super.onDestroyView while requireView still returns
        // the view.
        maskedListener?.let {
            requireView().etPhone.removeTextChangedListener(it)
        }

        requireView().etPhone.onFocusChangeListener = null

        super.onDestroyView()

        // Cancelling keeps a late response from calling hideLoading, showError or the activity
        // after the view is destroyed.
        disposable?.dispose()
        disposable = null
    }
}

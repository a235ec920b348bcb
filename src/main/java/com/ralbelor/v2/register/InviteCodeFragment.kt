/*
 * Collects an invite code, checks it with the backend and hands a successful result to the hosting
 * registration activity. The Next button is enabled only while the code field holds text. The
 * keyboard's Done action presses that same button, but only when it is enabled. The check runs on
 * the IO scheduler and its result is handled on the main thread. On success, the organization, the
 * typed code and the user go to the activity; otherwise an error is shown. The request's
 * subscription is kept so onDestroyView can cancel it.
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
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_invite_code.*
import kotlinx.android.synthetic.main.fragment_invite_code.view.*

class InviteCodeFragment: BaseFragment() {


    // Assigned in onViewCreated after the click listener is installed, and the button can only be
    // clicked once the view exists.
    private lateinit var apiService: ApiService
    // Holds the current request's subscription so onDestroyView can cancel it before callbacks
    // reach a torn-down view.
    private var disposable: Disposable? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_invite_code, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        requireView().etCode.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // A disabled button means the field is empty, so returning false here lets the IME
                // apply its default Done handling.
                if (btnNext.isEnabled) {
                    btnNext.callOnClick()
                    return@setOnEditorActionListener true
                }
            }
            false
        }

        requireView().etCode.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Null or empty text disables the button; typing "A" enables it and deleting it
                // disables it again. Before the first edit, the button's state comes from the
                // layout.
                btnNext.isEnabled = s != null && s.isNotEmpty()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        requireView().btnNext.setOnClickListener {
            checkInviteCode()
        }

        apiService = RestClient.getInstance().createService(ApiService::class.java)

    }

    override fun onResume() {
        super.onResume()
        TrackingHelper.trackScreen("Invite Code", this::class.java)
    }

    private fun checkInviteCode() {
        hideKeyboard(etCode)
        showLoading()

        // Null text falls back to an empty string, though the enabled check normally keeps this
        // from being empty.
        val inviteCode = etCode.text?.toString() ?: ""

        disposable = apiService.checkInviteCode("https://backend.medapp.example/api/check_invite_code", inviteCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({

                hideLoading()

                // A successful response must carry an organization, because the !! throws inside
                // this callback otherwise.
                if (it.isOk()) {
                    (activity as? RegisterActivity)?.checkInviteCodeDone(it.organization!!, inviteCode, it.user)
                } else {
                    showError(it.errorMessage)
                }

            }, {
                // Network or parsing failures land here and show a generic message instead of a
                // server-supplied one.
                hideLoading()
                it.printStackTrace()
                showError(getString(R.string.unknown_error))
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()

        requireView().etCode.setOnEditorActionListener(null)

        // Cancelling stops the success or error callbacks from calling showError or the activity
        // after the view is gone.
        disposable?.dispose()
        disposable = null
    }
}

/*
 * Opens a dialog that fetches the patients already submitted for a procedure and lists them by id.
 * The request runs on the io scheduler and updates the views on the main thread. Its Disposable is
 * kept, so dismissing the dialog cancels the request. Picking a row or pressing the someone-new
 * button passes the choice to the callback and then dismisses; cancel only dismisses.
 */
package com.ralbelor.v2.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import com.ralbelor.R
import com.ralbelor.api.RestClient
import com.ralbelor.api.service.ApiService
import com.ralbelor.app.UserInfo
import com.ralbelor.net.model.Patient
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Lists the patients already submitted for the questionnaire so that one of them can be picked.
 * "Someone new" hands null to onPatientSelected. The dialog closes after either choice.
 */
class PatientListDialog(private val activity: Activity, private val procedureId: Int, private val onPatientSelected: (Patient?) -> Unit) :
    Dialog(activity) {

    /**
     * The request in flight. It is disposed in the dismiss listener, so its callbacks don't touch
     * the dialog after it closes.
     */
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The framework requires window features to be requested before setContentView adds
        // content.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_patient_list)

        findViewById<View>(R.id.btnSomeoneNew).setOnClickListener {
            onPatientSelected(null)
            dismiss()
        }
        findViewById<View>(R.id.btnCancel).setOnClickListener { dismiss() }
        // Registered before loadPatients starts the request, so a dismiss at any point disposes
        // it.
        setOnDismissListener { disposable?.dispose() }
        loadPatients()
    }

    private fun loadPatients() {
        val pgbLoading = findViewById<ProgressBar>(R.id.pgbLoading)
        val tvMessage = findViewById<TextView>(R.id.tvMessage)
        val lvPatients = findViewById<ListView>(R.id.lvPatients)
        pgbLoading.visibility = View.VISIBLE
        tvMessage.visibility = View.GONE

        val service = RestClient.getInstance().createService(ApiService::class.java)
        disposable = service.getSubmittedPatients(activity.getString(R.string.api_key), UserInfo.getAccessToken() ?: "", procedureId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    pgbLoading.visibility = View.GONE
                    // A failed response shows no rows, the same as an empty list, and a successful
                    // response with null data counts as empty.
                    val patients = if (it.isOk) it.data ?: emptyList() else emptyList()
                    if (patients.isEmpty()) {
                        tvMessage.visibility = View.VISIBLE
                        // An empty success gets the no-patient message; a failure gets the
                        // server's errorMessage.
                        tvMessage.text = if (it.isOk) activity.getString(R.string.no_patient_found) else it.errorMessage
                    }
                    // Rows show only each patient's id. The adapter keeps the list order, so
                    // position indexes patients directly.
                    lvPatients.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, patients.map { patient -> patient.id })
                    lvPatients.setOnItemClickListener { _, _, position, _ ->
                        onPatientSelected(patients[position])
                        dismiss()
                    }
                },
                {
                    // A request that fails without any response leaves the list unset and shows
                    // the throwable's message, or a generic one when that message is null.
                    pgbLoading.visibility = View.GONE
                    tvMessage.visibility = View.VISIBLE
                    tvMessage.text = it.message ?: activity.getString(R.string.unknown_error)
                })
    }
}

/*
 * Lists a patient's cases from CaseProvider, most recently updated first, and opens a tapped case
 * in QuestionnaireActivity in edit mode. A loader feeds the adapter. The progress bar hides once
 * rows arrive or when the case_sync_for_patient_finish broadcast comes; the receiver is registered
 * in onViewCreated and unregistered in onDestroyView.
 */
package com.ralbelor.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import butterknife.ButterKnife;

import com.ralbelor.R;
import com.ralbelor.activity.QuestionnaireActivity;
import com.ralbelor.adapter.CaseAdapter;
import com.ralbelor.db.model.Patient;
import com.ralbelor.model.QuestionnaireInstance;
import com.ralbelor.sync.provider.CaseProvider;
import com.ralbelor.util.ActivityUtil;

public class CaseListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {
    /**
     * Id, facility_id and updated_at are qualified with CaseData and aliased back to their bare
     * names, and case_id is exposed as _id. onItemClick reads columns by these names, so renaming
     * an alias breaks it.
     */
    static final String[] CASE_PROJECTION = {
            String.format("%s.%s %s", "CaseData", "Id", "Id"),
            "case_id _id",
            "patient_id",
            String.format("%s.%s %s", "CaseData", "facility_id", "facility_id"),
            "questionnaire_id",
            String.format("%s.%s %s", "CaseData", "updated_at", "updated_at"),
            "title"
    };

    /**
     * Package-private so the generated CaseListFragment_ViewBinding can assign it.
     */
    ListView lvCases;

    ProgressBar pgbLoading;

    private CaseAdapter adapter;
    private long patientId;
    private String patientIdentifier;


    /**
     * These keys are read back in onViewCreated.
     */
    public static CaseListFragment newInstance(long patientId, String patientIdentifier) {
        Bundle args = new Bundle();
        args.putLong("patient_id", patientId);
        args.putString("patient_identifier", patientIdentifier);

        CaseListFragment fragment = new CaseListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_case_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ButterKnife.bind(this, view);

        patientId = getArguments().getLong("patient_id");
        patientIdentifier = getArguments().getString("patient_identifier");

        adapter = new CaseAdapter(getContext(), null, false);
        lvCases.setAdapter(adapter);
        lvCases.setOnItemClickListener(this);
        // onCreateLoader builds its query from patientId and patientIdentifier, so both are
        // assigned before the loader starts.
        getLoaderManager().initLoader(0, null, this);

        if (getActivity() != null) {
            // Paired with the unregister in onDestroyView, so the receiver is registered once per
            // view lifetime.
            getActivity().registerReceiver(syncFinishReceiver, new IntentFilter("case_sync_for_patient_finish"));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getActivity() != null) {
            getActivity().unregisterReceiver(syncFinishReceiver);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Quoted and escaped SQL literal of the patient identifier
        String identifier = DatabaseUtils.sqlEscapeString(String.valueOf(patientIdentifier));
        String selection;
        // With a positive patientId, rows whose patient_id is positive must equal it, and rows
        // with patient_id <= 0 match on the identifier instead. For example, 42 and A7 give
        // (patient_id > 0 AND patient_id = 42) OR (patient_id <= 0 AND patient_identifier = 'A7').
        // A null identifier becomes the literal 'null' through String.valueOf.
        if (patientId > 0) {
            selection = String.format("(%s > 0 AND %s = %s) OR (%s <= 0 AND %s = %s)"
                    , "patient_id", "patient_id", patientId
                    , "patient_id", "patient_identifier", identifier);
        } else {
            selection = String.format("%s = %s", "patient_identifier", identifier);
        }
        return new CursorLoader(getActivity(), CaseProvider.CONTENT_URI,
                CASE_PROJECTION,
                selection,
                null,
                "updated_at DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        // A null or empty result leaves the bar visible until the sync broadcast hides it.
        if (data != null && data.getCount() > 0) {
            pgbLoading.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is about to close.
        adapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        QuestionnaireInstance questionnaireInstance = ActivityUtil.getQuestionnaire(getActivity());
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        // _id is the aliased case_id column and Id is CaseData's Id column; they are passed on as
        // case_id and local_case_id.
        long questionnaireId = cursor.getLong(cursor.getColumnIndex("questionnaire_id"));
        String questionnaireName = cursor.getString(cursor.getColumnIndex("title"));
        int facilityId = cursor.getInt(cursor.getColumnIndex("facility_id"));
        long caseId = cursor.getLong(cursor.getColumnIndex("_id"));
        long localCaseId = cursor.getLong(cursor.getColumnIndex("Id"));
        Patient patient = Patient.getByIdentifier(patientIdentifier);
        // Nothing opens when no Patient matches the identifier.
        if (patient != null) {
            // Saved case data and the saved questionnaire are cleared only when none is stored or
            // its id differs from this case's questionnaire, so reopening a case of the same
            // questionnaire keeps them.
            if (questionnaireInstance == null || questionnaireInstance.getId() != questionnaireId) {
                ActivityUtil.forgetCaseData(getActivity());
                ActivityUtil.saveQuestionnaire(getActivity(), null);
            }
            Intent intent = new Intent(getContext(), QuestionnaireActivity.class);
            // The host activity's extras are copied first, so the extras put below replace any
            // with the same name.
            intent.putExtras(getActivity().getIntent());
            intent.putExtra("IS_EDIT_MODE", true);
            intent.putExtra("case_id", caseId);
            intent.putExtra("local_case_id", localCaseId);
            intent.putExtra("procedure_id", questionnaireId);
            intent.putExtra("questionnaire_name", questionnaireName);
            intent.putExtra("ralbelor.PatientId", patient.getIdentifier());
            intent.putExtra("ralbelor.FacilityId", facilityId);
            getActivity().startActivity(intent);
        }
    }

    private BroadcastReceiver syncFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pgbLoading.setVisibility(View.GONE);
        }
    };
}

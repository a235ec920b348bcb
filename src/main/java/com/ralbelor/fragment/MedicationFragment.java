/*
 * Lists a patient's questionnaire records for one procedure as a table whose column headers come
 * from the procedure's stored JSON definition. onCreateView reads the procedure and patient ids
 * from the activity intent. It then parses the table_header entry for the columns and for the
 * questionnaire id that the records belong to, and starts with an empty list. Loading calls
 * api/get_cases through LoadDataTask, which replaces the local records for that questionnaire and
 * patient, then shows them from the database via reloadData. Tapping a row or adding an entry
 * opens CreatingQuestionnaireActivity, and a successful result reloads from the local store.
 * Deleting removes the record locally and asks the server to archive the case.
 */
package com.ralbelor.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.ralbelor.R;
import com.ralbelor.activity.CreatingQuestionnaireActivity;
import com.ralbelor.adapter.MedicationAdapter;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.db.model.Questionnaire;
import com.ralbelor.fragment.base.ListFragment;
import com.ralbelor.model.Column;
import com.ralbelor.net.ApiTask;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedicationFragment extends ListFragment<Questionnaire, MedicationAdapter> implements MedicationAdapter.OnDeletedItemListener {

    /**
     * Marks results from CreatingQuestionnaireActivity so onActivityResult can tell them apart.
     */
    public static final int REQUEST_CODE_CREATE = 803;

    /**
     * Id of the procedure that holds this table, from the intent extra procedure_id, or -1 when
     * absent; it is passed on as parent_procedure_id.
     */
    private int procedureId;
    private String patientId;
    /**
     * Filled in onAddNew from the questionnaire's procedure title whenever it is still empty.
     */
    private String creatingQuestionnaireTitle = "";
    /**
     * questionnaire_id from the table_header entry; it is the procedure id for new entries and the
     * filter for loading and reloading, and stays 0 if no header is parsed.
     */
    private long creatingQuestionnaireId;

    /**
     * Column definitions from the header; null when no procedure model exists for procedureId,
     * because parseHeaders is then not called.
     */
    private List<Column> columns;

    private LoadDataTask loadDataTask;
    private DeleteTask deleteTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The long extra is narrowed to int, and a missing extra gives -1.
        procedureId = (int) getActivity().getIntent().getLongExtra("procedure_id", -1);
        patientId = getActivity().getIntent().getStringExtra("ralbelor.PatientId");

        // The header row is added before setAdapter, as older ListView versions reject headers
        // added after an adapter is set; it also shifts item positions by one, as handled in
        // onItemClick.
        ProcedureModel procedureModel = ProcedureModel.getById(procedureId);
        if (procedureModel != null) {
            parseHeaders(procedureModel);
            listView.addHeaderView(createHeaderView());
        }

        // Pull-to-refresh is off, and the empty-state text is shown at first.
        swipeRefreshLayout.setEnabled(false);
        tvNoData.setVisibility(View.VISIBLE);
        listView.setAdapter(createAdapter(new ArrayList<Questionnaire>()));
        return v;
    }

    /**
     * Builds one horizontal row with a bold, centred label per column. Each label has zero width
     * and the column's weight, so widths split by weight; for example, weights 1 and 2 give one
     * third and two thirds of the row.
     */
    private View createHeaderView() {
        FragmentActivity context = getActivity();
        LinearLayout rowLinearLayout = new LinearLayout(context);
        rowLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLinearLayout.setBackgroundColor(getResources().getColor(R.color.gray_bg));
        rowLinearLayout.setGravity(Gravity.CENTER);
        int space = getResources().getDimensionPixelSize(R.dimen.header_list_vertical_padding);
        rowLinearLayout.setPadding(0, space, 0, space);

        for (Column c : columns) {
            TextView tv = new TextView(context);
            tv.setGravity(Gravity.CENTER);
            tv.setTypeface(null, Typeface.BOLD);
            tv.setText(c.getTitle());
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    tv.getContext().getResources().getDimension(R.dimen.question_text_size));

            rowLinearLayout.addView(tv, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, c.getWeight()));
        }
        return rowLinearLayout;
    }

    @Override
    protected void onLoadData(boolean isPullToRefresh) {
        super.onLoadData(isPullToRefresh);
        // A new task is created for each load, and the latest one is kept so onDestroyView can
        // cancel it.
        loadDataTask = new LoadDataTask(getActivity());
        loadDataTask.execute();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops any running requests once the view is gone.
        if (loadDataTask != null) {
            loadDataTask.cancel(true);
        }
        if (deleteTask != null) {
            deleteTask.cancel(true);
        }
    }

    @Override
    protected MedicationAdapter createAdapter(List<Questionnaire> data) {
        MedicationAdapter medicationAdapter = new MedicationAdapter(getActivity(), data, columns);
        medicationAdapter.setOnDeletedItemListener(this);
        return medicationAdapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header row, so position p maps to adapter item p - 1; tapping the
        // first data row gives position 1 and item 0. The upper bound keeps out any position past
        // the last item.
        if (position > 0 && position <= adapter.getCount()) {
            Questionnaire question = adapter.getItem(position - 1);
            onAddNew(question);
        }
    }

    public void onAddNew(Questionnaire questionnaire) {
        if (TextUtils.isEmpty(creatingQuestionnaireTitle)) {
            // Looks up the title of the questionnaire's own procedure; if none is found, the title
            // stays empty and is looked up again on the next call.
            ProcedureModel procedureModel = ProcedureModel.getById((int) creatingQuestionnaireId);
            if (procedureModel != null) {
                creatingQuestionnaireTitle = procedureModel.getTitle();
            }
        }
        Intent intent = new Intent(getActivity(), CreatingQuestionnaireActivity.class);
        // All of this activity's extras are copied first and then procedure_id is overwritten with
        // the questionnaire id, so the next screen's procedure_id differs from this one's; the
        // original value moves to parent_procedure_id.
        intent.putExtras(getActivity().getIntent());
        intent.putExtra("procedure_id", creatingQuestionnaireId);
        intent.putExtra("questionnaire_name", creatingQuestionnaireTitle);
        intent.putExtra("parent_procedure_id", (long) procedureId);
        // A null argument starts a new entry, while a non-null one adds the record's id so the
        // activity receives that record.
        if (questionnaire != null) {
            intent.putExtra("QUESTIONNAIRE_ID_EXTRA_KEY", questionnaire.getId());
        }
        startActivityForResult(intent, REQUEST_CODE_CREATE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from this fragment's create request triggers a reload, and that reload
        // reads the local database rather than the server.
        if (requestCode == REQUEST_CODE_CREATE && resultCode == Activity.RESULT_OK) {
            reloadData();
        }
    }

    public void reloadData() {
        // Reads the local records for this patient and the header's questionnaire id and hands
        // them to the list.
        List<Questionnaire> questionnaires = Questionnaire.getByPatientAndProcedure(patientId, (int) creatingQuestionnaireId);
        onLoadCompleted(questionnaires);
    }

    @Override
    public void onDeletedItem(final Questionnaire questionnaire) {
        // Confirming removes the row from the adapter, deletes the local record and then asks the
        // server to archive the case by its caseId. Cancelling only calls notifyDataSetChanged, so
        // the list redraws with the item still present.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.warning_delete_item)
                .setCancelable(true)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        adapter.removeItem(questionnaire);
                        questionnaire.delete();
                        deleteTask = new DeleteTask(getActivity(), String.valueOf(questionnaire.caseId));
                        deleteTask.execute();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        adapter.notifyDataSetChanged();
                    }
                }).create();
        dialog.show();
    }

    /**
     * Scans the procedure's JSON array for the first entry whose type is table_header, ignoring
     * case. From that entry it takes questionnaire_id, converts each object in table.columns into
     * a Column with Gson, and then stops. Malformed JSON or a missing key is printed, and any
     * columns added before the error are kept.
     */
    private void parseHeaders(ProcedureModel procedureModel) {
        columns = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(procedureModel.procedure);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                if ("table_header".equalsIgnoreCase(object.getString("type"))) {
                    creatingQuestionnaireId = object.getLong("questionnaire_id");
                    JSONObject jsonObject = object.getJSONObject("table");
                    JSONArray cols = jsonObject.getJSONArray("columns");
                    if (cols != null) {
                        Gson gson = new GsonBuilder().create();
                        for (int j = 0; j < cols.length(); j++) {
                            JSONObject col = cols.getJSONObject(j);
                            Column column = gson.fromJson(col.toString(), Column.class);
                            columns.add(column);
                        }
                    }
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the cases for creatingQuestionnaireId and replaces the patient's local copies of them.
     */
    class LoadDataTask extends ApiTask {

        public LoadDataTask(Activity mContext) {
            super(mContext, null);
        }

        @Override
        protected ArrayList<NameValuePair> getParams() {
            // Adds questionnaire_id to whatever parameters ApiTask supplies.
            ArrayList<NameValuePair> params = super.getParams();
            params.add(new BasicNameValuePair("questionnaire_id", "" + creatingQuestionnaireId));
            return params;
        }

        @Override
        protected String getApiLink() {
            return "api/get_cases";
        }

        @Override
        protected void onSuccess(JSONObject json) {
            // Without a data array, nothing is deleted or saved, but the list is still reloaded
            // from the local store at the end.
            if (json != null) {
                JSONArray jsonArr = json.optJSONArray("data");
                if (jsonArr != null) {
                    // Old local records are removed only once a data array has arrived, so a
                    // response without data keeps the previous ones.
                    String userName = UserInfo.getUsername();
                    //remove old records from db
                    Questionnaire.delete((int) creatingQuestionnaireId, patientId);
                    //save new records
                    for (int i = 0; i < jsonArr.length(); i++) {
                        // An element that is not an object is printed and skipped, and the
                        // remaining elements are still saved.
                        try {
                            JSONObject jsonObject = jsonArr.getJSONObject(i);
                            Questionnaire q = new Questionnaire();
                            q.caseId = jsonObject.optInt("case_id");
                            q.caseUUid = jsonObject.optString("case_uuid");
                            q.facilityId = jsonObject.optInt("facility_id");
                            q.procedureId = jsonObject.optInt("procedure_id");
                            // The whole case object is stored as the answers string.
                            q.answers = jsonObject.toString();
                            q.userName = userName;
                            // patient_id comes from each server record, so reloadData shows only
                            // records whose patient_id matches this fragment's patient.
                            q.patientId = jsonObject.optString("patient_id");
                            q.save();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Runs after every success, whether or not data arrived.
            reloadData();
        }

        @Override
        protected void onError(Exception e) {
            // ApiTask handles the error first, then the fragment's own onError runs.
            super.onError(e);
            MedicationFragment.this.onError(e);
        }
    }

    /**
     * Asks the server to archive one case, sending its id as case_id; onSuccess takes no action.
     */
    class DeleteTask extends ApiTask {
        private String caseId;

        public DeleteTask(Activity mContext, String caseId) {
            super(mContext, "Deleting...");
            this.caseId = caseId;
        }

        @Override
        protected ArrayList<NameValuePair> getParams() {
            ArrayList<NameValuePair> params = super.getParams();
            params.add(new BasicNameValuePair("case_id", caseId));
            return params;
        }

        @Override
        protected String getApiLink() {
            return "api/archive_case";
        }

        @Override
        protected void onSuccess(JSONObject json) {

        }
    }
}

/*
 * Shows an event edit form built from a fixed list of question definitions and writes the answers
 * back to a stored Event. onCreate wires the save and discard buttons and calls initForm. initForm
 * builds a Procedure from the JSON, adds each page's view to the container, loads the Event named
 * by the intent extra and prefills matching answers. saveEvent gathers every page's fields into
 * one map, updates and saves the event flagged for upload, and starts UploadService when the event
 * has a positive id and the device is online. The activity passes itself to Procedure as its
 * ProcedureManager.
 */
package com.ralbelor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.ralbelor.R;
import com.ralbelor.db.model.Event;
import com.ralbelor.db.model.Questionnaire;
import com.ralbelor.db.model.UploadInfo;
import com.ralbelor.model.Procedure;
import com.ralbelor.procedure.ProcedureElement;
import com.ralbelor.procedure.ProcedureManager;
import com.ralbelor.procedure.ProcedurePage;
import com.ralbelor.service.UploadService;
import com.ralbelor.util.NetworkUtil;
import com.dalverex.DownloadFileTask;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditEventActivity extends BaseActivity implements ProcedureManager {
    /**
     * Intent extra key for the id of the Event to edit; a missing extra makes initForm load id 0.
     */
    public static String EVENT_ID = "event_id";

    private LinearLayout container;
    /**
     * Question definitions for the form, one JSON object per question. Each "field" names the key
     * in the Event's map used to prefill that answer, e.g. "event_name" or
     * "event_reminder_minutes". The "Other" option of question 6 carries a nested "Specify other"
     * question whose parent points back to question 6 and option 5.
     */
    private String questionsJson = "[{\"populated_ids\":null,\"populate\":false,\"formula_action\":null,\"section\":\"\",\"question\":\"Event Name\",\"field\":\"event_name\",\"validators\":[],\"hidden\":false,\"share\":false,\"type\":\"input\",\"id\":9,\"edit_button\":false},{\"populated_ids\":null,\"populate\":false,\"formula_action\":null,\"section\":\"\",\"question\":\"Event Type\",\"id\":6,\"field\":\"event_type\",\"text\":\"Specialist appointment\",\"validators\":[],\"hidden\":false,\"share\":false,\"type\":\"multi_select\",\"options\":[{\"text\":\"New Appointment\",\"id\":1},{\"text\":\"Follow up appointment\",\"id\":2},{\"text\":\"Specialist appointment\",\"id\":3},{\"text\":\"Prescription\",\"id\":4},{\"text\":\"Other\",\"id\":5,\"questions\":[{\"parent\":{\"option_id\":{\"id\":5},\"id\":6},\"populate\":false,\"question\":\"Specify other\",\"formula_action\":null,\"populated_ids\":null,\"validators\":[],\"hidden\":false,\"share\":false,\"type\":\"input\",\"id\":7,\"edit_button\":false}]}],\"edit_button\":false},{\"populate\":false,\"subtype\":\"date\",\"populated_ids\":null,\"section\":\"\",\"formula_action\":null,\"question\":\"Start Date\",\"field\":\"event_start_date\",\"validators\":[],\"hidden\":false,\"share\":false,\"type\":\"input\",\"id\":10,\"edit_button\":false},{\"populate\":false,\"subtype\":\"time\",\"populated_ids\":null,\"section\":\"\",\"formula_action\":null,\"question\":\"Start Time\",\"field\":\"event_start_time\",\"validators\":[],\"hidden\":false,\"share\":false,\"type\":\"input\",\"id\":4,\"edit_button\":false},{\"populate\":false,\"subtype\":\"date\",\"populated_ids\":null,\"section\":\"\",\"formula_action\":null,\"question\":\"End Date\",\"field\":\"event_end_date\",\"validators\":[],\"hidden\":false,\"share\":false,\"type\":\"input\",\"id\":19,\"edit_button\":false},{\"populate\":false,\"subtype\":\"time\",\"populated_ids\":null,\"section\":\"\",\"formula_action\":null,\"question\":\"End Time\",\"field\":\"event_end_time\",\"validators\":[],\"hidden\":false,\"share\":false,\"type\":\"input\",\"id\":20,\"edit_button\":false},{\"populated_ids\":null,\"populate\":false,\"formula_action\":null,\"section\":\"\",\"question\":\"Location\",\"field\":\"event_location\",\"validators\":[],\"hidden\":false,\"share\":false,\"type\":\"input\",\"id\":11,\"edit_button\":false},{\"populated_ids\":null,\"populate\":false,\"formula_action\":null,\"section\":\"\",\"question\":\"Event Description\",\"field\":\"event_description\",\"validators\":[],\"hidden\":false,\"share\":false,\"type\":\"input\",\"id\":8,\"edit_button\":false},{\"populated_ids\":null,\"populate\":false,\"formula_action\":null,\"section\":\"\",\"question\":\"Event Color\",\"field\":\"event_colors\",\"validators\":[],\"hidden\":false,\"share\":false,\"type\":\"event_color\",\"id\":33,\"edit_button\":false},{\"digits\":null,\"field\":\"event_reminder_minutes\",\"populated_ids\":null,\"populate\":false,\"range_min\":null,\"range_max\":null,\"formula_action\":null,\"section\":\"\",\"question\":\"Event Reminder (minutes)\",\"subtype\":\"numeric\",\"validators\":[],\"hidden\":false,\"share\":false,\"type\":\"input\",\"id\":13,\"edit_button\":false},{\"populate\":false,\"subtype\":\"timezone\",\"populated_ids\":null,\"section\":\"\",\"formula_action\":null,\"question\":\"Timezone\",\"field\":\"timezone\",\"validators\":[],\"hidden\":false,\"share\":false,\"type\":\"input\",\"id\":21,\"edit_button\":false},{\"populated_ids\":null,\"populate\":false,\"formula_action\":null,\"section\":\"\",\"question\":\"Reminder method\",\"id\":14,\"field\":\"event_reminder_method\",\"text\":\"SMS (not yet available)\",\"validators\":[],\"hidden\":false,\"share\":false,\"type\":\"multi_select\",\"options\":[{\"text\":\"App Notification\",\"id\":8},{\"text\":\"Email\",\"id\":7},{\"text\":\"SMS\",\"id\":9}],\"edit_button\":false}]";
    /**
     * Both this and procedure stay null if initForm fails before assigning them, which saveEvent
     * checks.
     */
    private Event event;
    private Procedure procedure;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_event);
        container = findViewById(R.id.container);
        findViewById(com.ralbelor.clickdermplus.R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveEvent();
            }
        });
        findViewById(R.id.btnDiscard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        initForm();
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        setActionBarTitle(getString(R.string.event));
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_questionnaire;
    }

    private void initForm() {
        try {
            // Pages are built and added before the event is loaded, so the blank form still shows
            // if loading or mapping the event throws.
            procedure = new Procedure(this, this, 0, "Event", "", 0, new JSONArray(questionsJson));
            for (ProcedurePage page : procedure.pages) {
                View view = page.getView();
                // Padding values are in pixels, as View.setPadding takes them, not dp.
                view.setPadding(24, 20, 24, 20);
                container.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            event = Event.load(Event.class, getIntent().getLongExtra(EVENT_ID, 0L));
            // The event is flattened to a field-name map that the loop below matches against each
            // page.
            Map<String, String> fields = event.toMap();
            for (ProcedurePage page : procedure.pages) {
                if (!TextUtils.isEmpty(page.element.field) || !TextUtils.isEmpty(page.element.populateField)) {
                    // The element's own field wins over populateField: a page with field
                    // "event_name" looks up "event_name", and one with only populateField uses
                    // that name instead. Pages with neither are skipped, and a name absent from
                    // the map leaves the answer untouched.
                    String field = !TextUtils.isEmpty(page.element.field) ? page.element.field : page.element.populateField;
                    if (fields.containsKey(field)) {
                        page.element.populateAnswer(fields.get(field));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void saveEvent() {
        // If the form never loaded, nothing is saved and the activity finishes without setting a
        // result.
        if (procedure == null || event == null) {
            finish();
            return;
        }
        // One map is shared by all pages' getFields calls and then applied to the event in a
        // single update.
        HashMap<String, String> fields = new HashMap<>();
        for (ProcedurePage page : procedure.pages) {
            page.getFields(fields);
        }
        event.update(fields);
        // pendingUpdate is set before save so the flag is stored with the event; it stays set when
        // no upload is started below.
        event.pendingUpdate = true;
        event.save();
        Toast.makeText(this, R.string.event_is_saved, Toast.LENGTH_SHORT).show();
        // Upload is started only for an event with a positive id and only while the device reports
        // connectivity.
        if (event.id > 0 && NetworkUtil.hasNetConnectivity(this)) {
            Intent intent = new Intent(this, UploadService.class);
            intent.putExtra("update_events", true);
            // From Android 8.0 (API 26) the service is started with startForegroundService,
            // because background service starts are restricted there; that API requires the
            // service to call startForeground soon after it starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
        // RESULT_OK is set whenever the event is saved, whether or not the upload was started.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Among the ProcedureManager callbacks, getDialogFragmentManager is the one with a real value;
     * the others here return null, zero or false, or have empty bodies.
     */
    @Override
    public UploadInfo getUploadInfo() {
        return null;
    }

    @Override
    public FragmentManager getDialogFragmentManager() {
        // Gives the procedure this activity's support fragment manager for its dialogs.
        return getSupportFragmentManager();
    }

    @Override
    public Questionnaire getQuestionnaire() {
        return null;
    }

    @Override
    public Map<String, Object> getAnswers() {
        return null;
    }

    @Override
    public void populateAnswer(int questionId, String answer) {

    }

    @Override
    public void addSubQuestionnaire(long questionnaireId) {

    }

    @Override
    public void removeSubQuestionnaire(long questionnaireId) {

    }

    @Override
    public void goNextQuestion() {

    }

    @Override
    public void calculateFormula() {

    }

    @Override
    public void submit() {

    }

    @Override
    public void addPendingIntent(int tag) {

    }

    @Override
    public String getPatientId() {
        return null;
    }

    @Override
    public String getUserRole() {
        return null;
    }

    @Override
    public int getFacilityId() {
        return 0;
    }

    @Override
    public int getQuestionnaireId() {
        return 0;
    }

    @Override
    public void showTab(boolean disableBackNavigation, int currentPage) {

    }

    @Override
    public boolean isNewUI() {
        return false;
    }

    @Override
    public void presetTable(int elementId, int[] columns, String[] values) {

    }

    @Override
    public ProcedureElement createCustomQuestionElement(String question, String field, Context context, Procedure procedure, ProcedurePage page, JSONObject jsonObject) throws JSONException {
        return null;
    }

    @Override
    public void handleCustomUrl(String url) {

    }

    @Override
    public DownloadFileTask downloadForFile(File file, HttpUriRequest request, ProgressBar progressBar, boolean isImage) {
        return null;
    }
}

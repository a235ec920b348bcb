/*
 * Shows a table of the sub-questionnaires that belong to a child procedure, one row per
 * questionnaire, with an optional header row, optional sideways scrolling, and Add, Edit and
 * Remove actions unless the element is view-only. Rows come from three places. Stored
 * questionnaires are loaded in contentsFromJSON and drawn by showCachedData. A saved result comes
 * back from CreatingQuestionnaireActivity through onActivityResult. When "pre_populate_table" is
 * set, LoadDataTask fetches data from the server and turns it into Questionnaire objects. Each row
 * goes through addNewItem, which keys rows by questionnaire id in items and registers them with
 * procedureManager, and then through bindData, which fills cells by matching column question ids
 * to parsed answers. createView builds headerView and itemContainer, so it must run before any row
 * is added.
 */
package com.ralbelor.procedure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.activity.CreatingQuestionnaireActivity;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.db.model.Questionnaire;
import com.ralbelor.db.model.UploadInfo;
import com.ralbelor.model.Column;
import com.ralbelor.model.Procedure;
import com.ralbelor.net.ApiTask;
import com.ralbelor.net.JSONRequest;
import com.ralbelor.util.ContextUtil;
import com.ralbelor.util.NumberUtil;
import com.ralbelor.util.Util;
import com.dalverex.OnActivityResultListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableHeaderElement extends ProcedureElement implements View.OnClickListener
        , OnActivityResultListener {
    /**
     * Sent with the intent that opens CreatingQuestionnaireActivity, and checked again in
     * onActivityResult to recognise that activity's result.
     */
    private static final int CREATING_QUESTIONNAIRE_REQUEST_CODE = 6409;
    /**
     * One extra key used both ways: onAddNew sends the id of the questionnaire being edited, and
     * onActivityResult reads the saved questionnaire's id from the result.
     */
    private static final String QUESTIONNAIRE_ID_EXTRA_KEY = "QUESTIONNAIRE_ID_EXTRA_KEY";

    /**
     * Read once in createView; when false, itemContainer goes straight into the vertical layout
     * without a HorizontalScrollView.
     */
    protected boolean horizontalScrollable = true;
    /**
     * When false, no header row is built and headerView stays null, which is why addNewItem checks
     * this flag before touching headerView.
     */
    protected boolean showHeader = true;

    /**
     * Filled in the constructor from the JSON columns, minus any titled "hide", plus a trailing
     * "Action" column when editable; the order here sets the cell order of the header and of every
     * row.
     */
    protected List<Column> columns = new ArrayList<>();
    protected TableLayout itemContainer;

    /**
     * Id of the procedure whose questionnaires fill the table; a string value that does not parse
     * becomes -1.
     */
    private long childProcedureId;
    private View headerView;

    private int verticalPadding;
    /**
     * Shared by all instances: each questionnaire without an id gets the next value as its items
     * key, so every such questionnaire gets its own row.
     */
    public static long ID;
    /**
     * Maps questionnaire id, or a generated key, to its row so addNewItem can rebind an existing
     * row instead of adding a duplicate.
     */
    private HashMap<Long, View> items;

    private TextView tvError;
    private ProgressBar pgbLoading;
    private LoadDataTask loadDataTask;
    private LinearLayout loadingView;
    /**
     * Set only when pre-populating, and then sent as the "columns" request parameter, hidden
     * columns included.
     */
    private JSONArray columnJsons;
    private List<Questionnaire> questionnaires;
    private String prePopulateTable, conditions, uniqueField, orderField;
    /**
     * Fetched once from procedureManager by the first row LoadDataTask saves, then reused for
     * every later row.
     */
    private UploadInfo uploadInfo;
    /**
     * Looked up lazily from ProcedureModel and cached, by both onAddNew and LoadDataTask.
     */
    private String creatingQuestionnaireTitle;

    protected TableHeaderElement(Context context, Procedure procedure, JSONObject json) throws JSONException {
        super(context, procedure, json);
        Object getChildProcedure = json.get("questionnaire_id");

        // "questionnaire_id" may be a JSON string or a number; for example "12" gives 12 and "abc"
        // gives -1.
        if (getChildProcedure instanceof String) {
            childProcedureId = NumberUtil.parseLong(getChildProcedure.toString(), -1);
        } else {
            childProcedureId = ((Number) getChildProcedure).longValue();
        }
        prePopulateTable = json.optString("pre_populate_table", null);
        JSONArray jsonArray = json.getJSONObject("table").getJSONArray("columns");
        if (jsonArray != null) {
            Gson gson = new GsonBuilder().create();
            for (int i = 0; i < jsonArray.length(); i++) {
                Column column = gson.fromJson(jsonArray.getJSONObject(i).toString(), Column.class);
                // The title check ignores case, so columns titled "hide" or "HIDE" are both left
                // out of the display.
                if (!column.getTitle().equalsIgnoreCase("hide")) {
                    columns.add(column);
                }
            }

            // The action column has question id -1 and must stay last, because createItemView
            // turns the last cell into the Edit and Remove buttons.
            if (!viewOnly) {
                columns.add(new Column("Action", -1, 1));
            }
        }

        items = new HashMap<>();
        if (!TextUtils.isEmpty(prePopulateTable)) {
            columnJsons = jsonArray;
        }

        // optString returns an empty string for a missing key, so getParams leaves out any of
        // these three parameters that are absent.
        conditions = json.optString("conditions");
        orderField = json.optString("order_field");
        uniqueField = json.optString("unique_field");
    }

    @Override
    protected View createView() {
        // Must be set before createHeaderView and createItemView, which use it as the padding of
        // every cell.
        verticalPadding = mContext.getResources().getDimensionPixelSize(R.dimen.header_list_vertical_padding);
        LinearLayout questionView = new LinearLayout(mContext);
        questionView.setOrientation(LinearLayout.VERTICAL);
        questionView.setGravity(Gravity.CENTER_HORIZONTAL);

        // When pre-populating, a spinner and a "loading" label are shown and the request starts at
        // once; showData later hides loadingView, and showError reuses the label as a retry
        // button.
        if (!TextUtils.isEmpty(prePopulateTable)) {

            loadingView = new LinearLayout(mContext);
            loadingView.setOrientation(LinearLayout.VERTICAL);
            loadingView.setGravity(Gravity.CENTER_HORIZONTAL);
            loadingView.setPadding(0, 30, 0, 30);
            pgbLoading = new ProgressBar(mContext, null, android.R.attr.progressBarStyleSmall);
            loadingView.addView(pgbLoading, new LinearLayout.LayoutParams(70, 70));

            tvError = new TextView(mContext);
            setTextSize(tvError);
            tvError.setText(R.string.loading);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = 20;
            loadingView.addView(tvError, layoutParams);

            questionView.addView(loadingView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // The cast requires the element's context to be an Activity; the thread pool executor
            // lets this request run alongside other AsyncTasks instead of queuing behind them.
            loadDataTask = new LoadDataTask((Activity) mContext);
            loadDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        itemContainer = new TableLayout(mContext);
        itemContainer.setDividerDrawable(mContext.getResources().getDrawable(R.drawable.divider_table));
        itemContainer.setShowDividers(TableLayout.SHOW_DIVIDER_MIDDLE
                | TableLayout.SHOW_DIVIDER_END);

        itemContainer.setBackgroundResource(R.drawable.bg_table);

        // The header starts hidden and addNewItem shows it with the first row, so an empty table
        // shows no header.
        if (showHeader) {
            headerView = createHeaderView();
            headerView.setVisibility(View.GONE);
            itemContainer.addView(headerView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        if (horizontalScrollable) {
            HorizontalScrollView scrollView = new HorizontalScrollView(mContext);
            scrollView.addView(itemContainer);
            questionView.addView(scrollView);
        } else {
            questionView.addView(itemContainer);
        }

        if (!viewOnly) {
            createAddButton(questionView);
        }

        questionView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        // Draws any questionnaires that contentsFromJSON loaded before the view existed.
        showCachedData();

        return encapsulateQuestion(questionView);
    }

    /**
     * The Add button uses this element as its click listener, so a tap reaches onClick and then
     * onAddNew(null), which opens an empty sub-questionnaire.
     */
    protected void createAddButton(LinearLayout questionView) {
        View btnAdd = createButton(R.string.add);
        btnAdd.setOnClickListener(this);
        LinearLayout.LayoutParams addButtonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        addButtonParams.topMargin = 30;
        questionView.addView(btnAdd, addButtonParams);
    }

    @Override
    protected int getLayoutOrientation() {
        return LinearLayout.VERTICAL;
    }

    @Override
    public void updateView() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) also interrupts the background thread if the request is still running;
        // clearing the field keeps a later call from cancelling it twice.
        if (loadDataTask != null && !loadDataTask.isCancelled()) {
            loadDataTask.cancel(true);
            loadDataTask = null;
        }
    }

    public long getChildProcedureId() {
        return childProcedureId;
    }

    /**
     * Dynamic creating header view.
     */
    private View createHeaderView() {
        TableRow tr = new TableRow(mContext);
        tr.setOrientation(TableRow.HORIZONTAL);
        tr.setBackgroundColor(mContext.getResources().getColor(R.color.gray_bg));
        tr.setGravity(Gravity.CENTER);
        for (Column column : columns) {
            TextView textView = new TextView(mContext);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setText(column.getTitle());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getContext().getResources().getDimension(R.dimen.question_text_size));
            textView.setPadding(verticalPadding, verticalPadding, verticalPadding, verticalPadding);
            tr.addView(textView, new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        return tr;
    }

    @Override
    public void contentsFromJSON(JSONObject json, int procedureId) throws JSONException {
        // Loads the stored sub-questionnaires for this parent procedure, the child procedure and
        // the current patient; if the view is not built yet, createView draws them instead.
        super.contentsFromJSON(json, procedureId);
        questionnaires = Questionnaire.getByParentProcedureAndPatient(procedureId, (int) childProcedureId, procedureManager.getPatientId());

        if (isViewActive()) {
            showCachedData();
        }
    }

    /**
     * Safe to call more than once: addNewItem rebinds rows whose questionnaire id is already in
     * items, though questionnaires with a null id get a new row each time.
     */
    private void showCachedData() {
        if (questionnaires != null) {
            for (Questionnaire questionnaire : questionnaires) {
                addNewItem(questionnaire);
            }
        }
    }

    private void addNewItem(Questionnaire questionnaire) {
        addNewItem(questionnaire, true);
    }

    /**
     * If the id is null and ID is 0, the key becomes 1, and the next one 2. A new row is created,
     * added to the table and, unless view-only, registered with procedureManager; otherwise the
     * existing row is reused and only its data is rebound.
     */
    private void addNewItem(Questionnaire questionnaire, boolean scroll) {
        // showHeader is checked first so headerView is never touched when no header was built.
        if (showHeader && headerView.getVisibility() == View.GONE) {
            headerView.setVisibility(View.VISIBLE);
        }
        Long questionnaireId = questionnaire.getId();
        if (questionnaireId == null) {
            questionnaireId = ++ID;
        }
        View itemView = items.get(questionnaireId);
        boolean existing = true;
        if (itemView == null) {
            existing = false;
            itemView = createItemView();
            items.put(questionnaireId, itemView);
            itemContainer.addView(itemView);
            if (!viewOnly) {
                procedureManager.addSubQuestionnaire(questionnaireId);
            }
        }

        bindData(itemView, questionnaire, existing, scroll);
    }

    /**
     * Dynamic creating table item to show data
     */
    protected View createItemView() {
        TableRow tr = new TableRow(mContext);
        for (int i = 0; i < columns.size(); i++) {
            Column column = columns.get(i);
            View view = null;
            // The last column holds the action buttons only when the table is editable
            if (viewOnly || i != columns.size() - 1) {
                TextView textView = new TextView(mContext);
                view = textView;
                textView.setId(column.getQuestionId());
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getContext().getResources().getDimension(R.dimen.question_text_size));
                textView.setPadding(verticalPadding, verticalPadding, verticalPadding, verticalPadding);
            } else if (!viewOnly) {
                LinearLayout ll = new LinearLayout(mContext);
                view = ll;
                ll.setOrientation(LinearLayout.HORIZONTAL);
                ll.setPadding(verticalPadding, 0, verticalPadding, 0);
                Button btnEdit = new Button(mContext);
                btnEdit.setId(R.id.btnEdit);
                btnEdit.setText("Edit");
                LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                editParams.rightMargin = 20;
                ll.addView(btnEdit, editParams);

                Button btnDelete = new Button(mContext);
                btnDelete.setId(com.ralbelor.clickdermplus.R.id.btnDelete);
                btnDelete.setText("Remove");
                ll.addView(btnDelete);
            }

            if (view != null)
                tr.addView(view, new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        return tr;
    }

    /**
     * Binding data include column value, set click event for action button.
     *
     * @param itemView       should not be null
     * @param questionnaire  should not be null
     * @param isExistingItem indicate a row for this questionnaire is already shown or not.
     * @param scroll         scroll to the table after binding a new row
     */
    protected void bindData(final View itemView, final Questionnaire questionnaire, boolean isExistingItem, boolean scroll) {
        itemView.setTag(questionnaire);
        HashMap<Integer, String> data = parseData(questionnaire);
        for (Column column : columns) {
            TextView textView = (TextView) itemView.findViewById(column.getQuestionId());
            if (textView != null) {
                textView.setText(data.get(column.getQuestionId()));
            }
        }

        if (!viewOnly) {
            itemView.findViewById(com.ralbelor.clickdermplus.R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeletedItem(questionnaire);
                }
            });
            itemView.findViewById(R.id.btnEdit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAddNew(questionnaire);
                }
            });
        }

        // Only newly added rows scroll. The scroll is posted so it runs after the row has been
        // laid out.
        if (scroll && !isExistingItem) {
            itemView.post(new Runnable() {
                @Override
                public void run() {
                    scrollToView();
                }
            });
        }
    }

    /**
     * Parse data
     */
    protected HashMap<Integer, String> parseData(Questionnaire questionnaire) {
        HashMap<Integer, String> map = new HashMap<>();
        try {
            JSONObject json = new JSONObject(questionnaire.answers);
            JSONArray questions = json.getJSONArray("questions");
            for (int i = 0; i < questions.length(); i++) {
                json = questions.getJSONObject(i);
                int id = json.optInt("id", -1);
                // optInt falls back to -1 when it cannot convert the value, so the string form is
                // parsed as a second try; ids that are still -1 are skipped.
                if (id == -1) {
                    id = NumberUtil.parseInt(json.optString("id"), -1);
                }
                if (id != -1) {
                    String value = json.optString("answer");
                    if (!TextUtils.isEmpty(value)) {
                        for (Column column : columns) {
                            if (id == column.getQuestionId()) {
                                map.put(id, value);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Opens the sub questionnaire activity
     */
    public void onAddNew(Questionnaire questionnaire) {
        clearFocus();
        if (TextUtils.isEmpty(creatingQuestionnaireTitle)) {
            ProcedureModel item = ProcedureModel.getById((int) childProcedureId);
            if (item != null) {
                creatingQuestionnaireTitle = item.getTitle();
            }
        }
        Bundle bundle = ((Activity) mContext).getIntent().getExtras();
        Intent intent = new Intent(mContext, CreatingQuestionnaireActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.putExtra("questionnaire_name", creatingQuestionnaireTitle);
        intent.putExtra("procedure_id", childProcedureId);
        intent.putExtra("isPendingCase", true);
        intent.putExtra("parent_procedure_id", (long) procedureManager.getQuestionnaireId());
        intent.putExtra("questionId", id);
        intent.putExtra("parentQuestionId", id);
        if (questionnaire != null) {
            intent.putExtra(QUESTIONNAIRE_ID_EXTRA_KEY, questionnaire.getId());
        }
        procedureManager.startActivityForResult(intent, CREATING_QUESTIONNAIRE_REQUEST_CODE);
    }

    /**
     * Pops up confirmation dialog and deletes the included subquestionnaire
     */
    public void onDeletedItem(final Questionnaire questionnaire) {
        new AlertDialog.Builder(mContext)
                .setMessage(R.string.warning_delete_item)
                .setCancelable(true)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        View viewToRemove = items.get(questionnaire.getId());
                        itemContainer.removeView(viewToRemove);
                        procedureManager.removeSubQuestionnaire(questionnaire.getId());
                        questionnaire.delete();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create()
                .show();

    }

    @Override
    public void onClick(View v) {
        onAddNew(null);
    }

    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == CREATING_QUESTIONNAIRE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                long questionnaireId = data.getLongExtra(QUESTIONNAIRE_ID_EXTRA_KEY, -1);

                Questionnaire questionnaire = Questionnaire.load(Questionnaire.class, questionnaireId);
                if (questionnaire != null) {
                    addNewItem(questionnaire);
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Walks up from tvQuestion to the nearest ScrollView ancestor and smooth-scrolls it to the y
     * given by this element's view's getBottom. If there is no ScrollView ancestor, it does
     * nothing.
     */
    private void scrollToView() {
        ViewParent viewParent = tvQuestion.getParent();
        View rootView = tvQuestion.getRootView();
        while (viewParent != null && !(viewParent instanceof ScrollView)) {
            viewParent = viewParent.getParent();
        }

        if (viewParent != null) {
            ScrollView scrollView = (ScrollView) viewParent;
            scrollView.smoothScrollTo(0, getViewWithoutUpdate().getBottom());
        }
    }

    /**
     * With isClearItems true, every current row is removed and its stored questionnaire deleted
     * before the new items are shown. Rows are added without scrolling one by one, and a single
     * posted scroll follows.
     */
    public void addItems(List<Questionnaire> items, boolean isClearItems) {
        if (isClearItems) {
            clearItems();
        }
        showData(items);
        itemContainer.post(new Runnable() {
            @Override
            public void run() {
                scrollToView();
            }
        });
    }

    /**
     * Hides the loading view when there is one and adds each questionnaire without scrolling; an
     * empty list only hides the indicator.
     */
    private void showData(List<Questionnaire> items) {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        for (Questionnaire questionnaire : items) {
            addNewItem(questionnaire, false);
        }
    }

    /**
     * Only reached from LoadDataTask, so the spinner and label built in createView exist. Tapping
     * the message starts a fresh task, because an AsyncTask can run only once.
     */
    private void showError() {
        pgbLoading.setVisibility(View.GONE);
        tvError.setText(R.string.load_data_error_message);
        tvError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pgbLoading.setVisibility(View.VISIBLE);
                tvError.setText(R.string.loading);
                loadDataTask = new LoadDataTask((Activity) mContext);
                loadDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /**
     * Each row's questionnaire comes from the tag set in bindData; the row is removed,
     * unregistered and deleted from storage before the map is emptied.
     */
    private void clearItems() {
        for (Map.Entry<Long, View> entry : items.entrySet()) {
            View view = items.get(entry.getKey());
            if (view != null) {
                Questionnaire questionnaire = (Questionnaire) view.getTag();
                itemContainer.removeView(view);
                procedureManager.removeSubQuestionnaire(questionnaire.getId());
                questionnaire.delete();
            }
        }
        items.clear();
    }

    public void presetData(int[] ids, String[] values) {

    }

    /**
     * Posts the table's columns and filters to "api/pre_populate_table". It builds Questionnaire
     * objects from the response off the main thread and hands them to showData on success, or to
     * showError on failure.
     */
    private class LoadDataTask extends ApiTask {
        /**
         * Private to each task run; filled in doInBackground and read in onSuccess.
         */
        private List<Questionnaire> questionnaires = new ArrayList<>();

        public LoadDataTask(Activity activity) {
            super(activity);
        }

        @Override
        protected ArrayList<NameValuePair> getParams() {
            // Extends the base parameters with patient, facility, child procedure and the full
            // column JSON; conditions, unique field and order field are added only when non-empty.
            ArrayList<NameValuePair> params = super.getParams();

            params.add(new BasicNameValuePair("patient", procedureManager.getPatientId()));
            params.add(new BasicNameValuePair("facility_id", String.valueOf(procedureManager.getFacilityId())));
            params.add(new BasicNameValuePair("questionnaire_id", String.valueOf(childProcedureId)));
            params.add(new BasicNameValuePair("columns", columnJsons.toString()));
            if (!TextUtils.isEmpty(conditions)) {
                params.add(new BasicNameValuePair("conditions", conditions));
            }
            if (!TextUtils.isEmpty(uniqueField)) {
                params.add(new BasicNameValuePair("unique_field", uniqueField));
            }

            if (!TextUtils.isEmpty(orderField)) {
                params.add(new BasicNameValuePair("order_field", orderField));
            }

            return params;
        }

        @Override
        protected JSONRequest.Response doInBackground(String... params) {
            JSONRequest.Response response = super.doInBackground(params);
            if (response != null && response.json != null) {
                if (response.json.optBoolean("success")) {
                    JSONArray data = response.json.optJSONArray("data");
                    if (data != null) {
                        for (int i = 0; i < data.length(); i++) {
                            // The try is per case entry, so a malformed entry is logged and
                            // reported to Crashlytics and only that entry is skipped.
                            try {
                                JSONObject object = data.getJSONObject(i);
                                int caseId = object.getInt("case_id");

                                JSONArray array = object.getJSONArray("data");
                                JSONArray questionsJSONArray = new JSONArray();
                                for (int j = 0; j < array.length(); j++) {
                                    object = array.getJSONObject(j);
                                    JSONObject question = new JSONObject();

                                    int id = object.optInt("qid", -1);
                                    if (id == -1) {
                                        // getString throws when "qid" is missing, which abandons
                                        // the whole case entry through the catch below.
                                        id = NumberUtil.parseInt(object.getString("qid"), -1);
                                    }
                                    question.put("id", id);

                                    JSONObject valueObject = object.optJSONObject("value");
                                    if (valueObject != null) {
                                        JSONObject answerObject = valueObject.optJSONObject("answer");
                                        if (answerObject != null) {
                                            Object answerText = answerObject.opt("text");
                                            if (answerText != null) {
                                                question.put("answer", answerText.toString());
                                            }
                                        }
                                    }

                                    questionsJSONArray.put(question);
                                }

                                JSONObject answersJSON = new JSONObject();
                                answersJSON.put("questions", questionsJSONArray);

                                Questionnaire questionnaire = new Questionnaire();
                                questionnaire.facilityId = procedureManager.getFacilityId();
                                questionnaire.patientId = procedureManager.getPatientId();
                                questionnaire.parentProcedureId = procedureManager.getQuestionnaireId();
                                questionnaire.procedureId = (int) childProcedureId;
                                questionnaire.userName = UserInfo.getUsername();
                                questionnaire.caseId = caseId;
                                // Editable tables add submission details and save each
                                // questionnaire to local storage, on this background thread, so it
                                // can later be edited or removed like any other row; view-only
                                // tables keep the answers in memory only.
                                if (!viewOnly) {
                                    answersJSON.put("case_id", caseId);
                                    answersJSON.put("requester", UserInfo.getUserLoggedIn().userId);
                                    answersJSON.put("patient_id", procedureManager.getPatientId());
                                    answersJSON.put("facility_id", procedureManager.getFacilityId());
                                    answersJSON.put("procedure_id", childProcedureId);
                                    answersJSON.put("user_agent", ContextUtil.getFullIdentifier(TableHeaderElement.this.mContext));
                                    answersJSON.put("device_unique_number", Util.getDeviceId(TableHeaderElement.this.mContext));

                                    if (uploadInfo == null) {
                                        uploadInfo = procedureManager.getUploadInfo();
                                        // The question id is set to this element's id once, when
                                        // uploadInfo is first fetched; every later saved row
                                        // reuses the same serialized info.
                                        uploadInfo.questionId = TableHeaderElement.this.id;
                                        if (TextUtils.isEmpty(creatingQuestionnaireTitle)) {
                                            ProcedureModel item = ProcedureModel.getById((int) childProcedureId);
                                            if (item != null) {
                                                creatingQuestionnaireTitle = item.getTitle();
                                            }
                                        }
                                        uploadInfo.procedureTitle = creatingQuestionnaireTitle;
                                    }

                                    questionnaire.parentProcedureId = procedureManager.getQuestionnaireId();
                                    questionnaire.uploadInfo = new Gson().toJson(uploadInfo, UploadInfo.class);
                                    questionnaire.answers = answersJSON.toString();
                                    questionnaire.save();
                                } else {
                                    questionnaire.answers = answersJSON.toString();
                                }
                                questionnaires.add(questionnaire);
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }
                }
            }

            return response;
        }

        @Override
        protected void onSuccess(JSONObject response) {
            // Runs after doInBackground and adds every questionnaire built there, without
            // scrolling.
            TableHeaderElement.this.showData(questionnaires);
        }

        @Override
        protected void onError(Exception e) {
            super.onError(e);
            // Calls the base handler first, then turns the loading label into a tap-to-retry
            // message.
            TableHeaderElement.this.showError();
        }

        @Override
        protected String getApiLink() {
            return "api/pre_populate_table";
        }
    }
}

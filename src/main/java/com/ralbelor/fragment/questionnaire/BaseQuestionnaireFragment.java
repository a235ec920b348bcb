/*
 * Runs a questionnaire screen from load to upload for its subclasses. loadData builds mProcedure
 * from the stored ProcedureModel. It then lays saved answers, restored state and caller fields
 * onto it through procedureHelper, which every later answer also goes through, and each answer
 * re-runs the formulas. Device readings, shared files and custom links arrive through the helper
 * listeners, onActivityResult and onNewIntent, and become answers or table rows. Submitting saves
 * a draft, or keeps a table row for its parent form, or writes a local Case, a Questionnaire and
 * an Upload before SubmitTask packs the answers and wakes the uploader.
 */
package com.ralbelor.fragment.questionnaire;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.ralbelor.R;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Case;
import com.ralbelor.db.model.Event;
import com.ralbelor.db.model.Patient;
import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.db.model.Questionnaire;
import com.ralbelor.db.model.Role;
import com.ralbelor.db.model.Upload;
import com.ralbelor.db.model.UploadInfo;
import com.ralbelor.db.model.User;
import com.ralbelor.db.model.UserRole;
import com.ralbelor.fragment.BaseFragment;
import com.ralbelor.helper.G6pdHelper;
import com.ralbelor.helper.LocationHelper;
import com.ralbelor.helper.ProcedureHelper;
import com.ralbelor.helper.RemediNovaHelper;
import com.ralbelor.helper.RocheHelper;
import com.ralbelor.model.Procedure;
import com.ralbelor.model.QuestionnaireInstance;
import com.ralbelor.net.ApiTask;
import com.ralbelor.procedure.FormulaElement;
import com.ralbelor.procedure.ProcedureElement;
import com.ralbelor.procedure.ProcedureManager;
import com.ralbelor.procedure.ProcedurePage;
import com.ralbelor.procedure.TableHeaderElement;
import com.ralbelor.upload.UploadReceiver;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.CaseUtil;
import com.ralbelor.util.ContextUtil;
import com.ralbelor.util.Util;
import com.dalverex.DetachableProgressTask;
import com.dalverex.DownloadFileTask;
import com.dalverex.OnNewIntentListener;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common questionnaire screen. It reads the questionnaire and any saved answers from its
 * arguments, builds mProcedure, routes activity results and intents to elements and device
 * helpers, runs formulas, and saves a draft or packs and queues the upload.
 */
public abstract class BaseQuestionnaireFragment extends BaseFragment implements ProcedureManager,
        G6pdHelper.G6pdListener, RocheHelper.RocheListener, RemediNovaHelper.RemediNovaListener {

    /**
     * Argument key for the row id of a saved Questionnaire to reopen; ids of 0 or less are
     * ignored.
     */
    public static final String QUESTIONNAIRE_ID_EXTRA_KEY = "QUESTIONNAIRE_ID_EXTRA_KEY";
    /**
     * Bundle key under which onSaveInstanceState keeps the QuestionnaireInstance that onCreate
     * reads back.
     */
    private static final String STATE_INSTANCE = "questionnaire_instance";
    /**
     * Request codes shared by RocheHelper and G6pdHelper; the helper that opened the device
     * screen last gets the result.
     */
    private static final int DEVICE_REQUEST_CODE = 805;
    private static final int DEVICE_HISTORY_REQUEST_CODE = 806;

    /**
     * Starts below any page id, so it never equals QuestionnaireFragment.PAGE_SUBMISSION.
     */
    protected int mCurrentPageId = -1;
    /**
     * Null until loadData succeeds; most public entry points return early while it is null.
     */
    protected Procedure mProcedure;
    /**
     * Set from the arguments; loadData can turn it on from the model but never off.
     */
    protected boolean isUploadOnly;
    protected boolean isInstruction;
    protected boolean isEditMode;
    /**
     * Request code to the id of the question that started the activity.
     */
    protected HashMap<Integer, Integer> mPendingActivityResults = new HashMap<Integer, Integer>();
    protected int mFacilityId;
    protected Questionnaire mQuestionnaire;
    /**
     * Row id of the ProcedureModel; it is narrowed to int wherever questionnaires are keyed by it.
     */
    protected long mProcedureModelId;
    /**
     * Greater than 0 when the form was opened for a table row of another form. It then becomes the
     * saved questionnaire's parentProcedureId.
     */
    protected long parentProcedureModelId;
    protected LoadPatientTask loadPatientTask;

    private ProcedureModel mProcedureModel;
    /**
     * Must receive mProcedure before any answer is set; every lookup by question id or by field
     * goes through it.
     */
    private ProcedureHelper procedureHelper = new ProcedureHelper();
    private String mPatientId;
    /**
     * Server case id, or -1 when the form is not tied to a case.
     */
    private long mCaseId;
    /**
     * Row id of the local Case; -1 until createUpload saves one, unless the arguments supply it.
     */
    private long mLocalCaseId;
    /**
     * A table-row form: submitting only saves the Questionnaire, and the parent form uploads it
     * later.
     */
    private boolean isPendingCase;
    /**
     * The parent form's question that this form answers, copied into UploadInfo.questionId.
     */
    private int parentQuestionId;
    private String questionnaireName;
    /**
     * Table rows added during this session; createUpload links each of them to the upload. The
     * list is kept free of duplicates.
     */
    private List<Long> subQuestionnaireIds = new ArrayList<Long>();
    /**
     * Running downloads keyed by the file's absolute path, so a redrawn question can find its task
     * again.
     */
    private Map<String, DownloadFileTask> downloadTasks = new HashMap<String, DownloadFileTask>();
    /**
     * Question waiting for a file shared back from another app (AppDocElement).
     */
    private int pendingIntentQuestionId = -1;
    /**
     * Guards calculateFormula against running inside itself.
     */
    private boolean isCalculating;
    /**
     * State from before a restart; loadData applies it only when its id matches this form.
     */
    private QuestionnaireInstance savedInstance;

    private RocheHelper rocheHelper;
    private G6pdHelper g6pdHelper;
    private RemediNovaHelper remediNovaHelper;
    /**
     * RocheHelper or G6pdHelper, whichever opened its device screen last.
     */
    private Object deviceHelper;
    private LocationHelper locationHelper;
    /**
     * Detached, not cancelled, in onDestroy, unlike loadPatientTask.
     */
    private SubmitTask submitTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, an empty bundle gives every value its default.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        mProcedureModelId = args.getLong("procedure_id", -1);
        questionnaireName = args.getString("questionnaire_name");
        isEditMode = args.getBoolean("IS_EDIT_MODE", false);
        mCaseId = args.getLong("case_id", -1);
        mLocalCaseId = args.getLong("local_case_id", -1);
        parentProcedureModelId = args.getLong("parent_procedure_id", -1);
        isPendingCase = args.getBoolean("isPendingCase", false);
        // Falls back to "questionId" and then to -1.
        parentQuestionId = args.getInt("parentQuestionId", args.getInt("questionId", -1));
        isUploadOnly = args.getBoolean("isUploadOnly", false);
        isInstruction = args.getBoolean("isInstruction", false);
        // A form opened from a table copies its parent's extras; the parent's case is not its own.
        if (parentProcedureModelId > 0) {
            isEditMode = false;
            mCaseId = -1;
            mLocalCaseId = -1;
        }

        // Taken from the arguments first, otherwise from what the activity stored.
        mPatientId = args.getString("ralbelor.PatientId");
        if (mPatientId == null) {
            mPatientId = ActivityUtil.getPatientId(getActivity());
        }
        // The facility the activity stored is the default.
        mFacilityId = args.getInt("ralbelor.FacilityId", ActivityUtil.getFacilityId(getActivity()));
        // QuestionnaireFragment.onBackPressed and a submit clear both again.
        ActivityUtil.savePatientId(getActivity(), mPatientId);
        ActivityUtil.saveFacilityId(getActivity(), mFacilityId);

        long questionnaireId = args.getLong(QUESTIONNAIRE_ID_EXTRA_KEY, -1);
        // Ids of 0 or less mean no saved questionnaire was given; getDraft may supply one later.
        if (questionnaireId > 0) {
            mQuestionnaire = Questionnaire.load(Questionnaire.class, questionnaireId);
        }
        if (savedInstanceState != null) {
            // Kept until loadData, which checks that it belongs to this form.
            savedInstance = (QuestionnaireInstance) savedInstanceState.getSerializable(STATE_INSTANCE);
        }

        // Each helper gets this fragment as both host and listener. Their readings come back
        // through the onSet… callbacks below.
        rocheHelper = new RocheHelper(this, this);
        g6pdHelper = new G6pdHelper(this, this);
        remediNovaHelper = new RemediNovaHelper(this, this);
        // Location is optional. On any failure the helper stays null, and saved state records
        // LOCATION_NEVER_REPORTED.
        try {
            locationHelper = new LocationHelper();
            locationHelper.startLocationListener();
        } catch (Exception e) {
            locationHelper = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The subclass supplies the layout.
        return inflater.inflate(getLayout(), container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Subclasses look their views up in onViewCreated, so the data is loaded afterwards.
        if (mProcedure == null) {
            // The null check keeps a second call on the same instance from rebuilding the form and
            // dropping its answers.
            loadData();
        }
    }

    /**
     * Builds mProcedure from the stored questionnaire, then applies, in order: the case being
     * edited, the saved draft or sub-questionnaire, the state kept across a restart, and the
     * fields passed by the caller.
     */
    protected void loadData() {
        // The model lookup takes an int id, so the long id is narrowed.
        mProcedureModel = ProcedureModel.getById((int) mProcedureModelId);
        // Without the model there is nothing to show, so the activity is closed.
        if (mProcedureModel == null) {
            Toast.makeText(getActivity(), R.string.unknown_error, Toast.LENGTH_LONG).show();
            getActivity().finish();
            return;
        }
        if (mProcedureModel.isUploadOnly) {
            isUploadOnly = true;
        }
        // Hook that runs before mProcedure exists.
        onPreLoadData();
        try {
            // A title passed in the arguments wins over the model's title.
            String title = TextUtils.isEmpty(questionnaireName) ? mProcedureModel.getTitle() : questionnaireName;
            // The procedure JSON is parsed here; a malformed definition closes the activity, as a
            // missing model does.
            mProcedure = new Procedure(getActivity(), this, mProcedureModel.procedureId, title,
                    mProcedureModel.author, mProcedureModel.groupId, new JSONArray(mProcedureModel.procedure));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.unknown_error, Toast.LENGTH_LONG).show();
            getActivity().finish();
            return;
        }
        // The helper needs the procedure and the id before any answer or field below is applied.
        procedureHelper.setProcedure(mProcedure);
        procedureHelper.setQuestionnaireId((int) mProcedureModelId);

        // Later sources write over earlier ones: first the edited case, then the given or draft
        // questionnaire, then the restart state. An exception in one step skips the steps after
        // it, but the form still opens.
        try {
            if (isEditMode && mLocalCaseId > 0) {
                Case localCase = Case.load(Case.class, mLocalCaseId);
                // The case keeps its questions as a JSON array, while a questionnaire keeps a JSON
                // object.
                if (localCase != null && !TextUtils.isEmpty(localCase.getQuestions())) {
                    mProcedure.contentsFromJSON(new JSONArray(localCase.getQuestions()), (int) mProcedureModelId);
                }
            }
            // A draft is looked up only for a fresh form, not when editing a case or filling a
            // table row.
            if (mQuestionnaire == null && !isEditMode && !isPendingCase) {
                mQuestionnaire = getDraft();
            }
            if (mQuestionnaire != null && !TextUtils.isEmpty(mQuestionnaire.answers)) {
                mProcedure.contentsFromJSON(new JSONObject(mQuestionnaire.answers), (int) mProcedureModelId);
            }
            // State saved for another form is ignored. Pending request codes are restored, so
            // their results still reach their questions.
            if (savedInstance != null && savedInstance.getId() == mProcedureModelId) {
                if (!TextUtils.isEmpty(savedInstance.getAnswer())) {
                    mProcedure.contentsFromJSON(new JSONObject(savedInstance.getAnswer()), (int) mProcedureModelId);
                }
                if (savedInstance.getPendingActivityResults() != null) {
                    mPendingActivityResults.putAll(savedInstance.getPendingActivityResults());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bundle args = getArguments();
        // Fields are applied last and by field name, so caller values override everything loaded
        // before them; null keys and null values are skipped.
        if (args != null && args.getSerializable("ralbelor.Fields") instanceof Map) {
            Map<?, ?> fields = (Map<?, ?>) args.getSerializable("ralbelor.Fields");
            for (Map.Entry<?, ?> entry : fields.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    procedureHelper.populateAnswerByField(entry.getKey().toString(), entry.getValue().toString());
                }
            }
        }

        onLoadDataCompleted();
    }

    /**
     * The latest draft of this questionnaire for this patient: saved with the draft button, so
     * with no upload info, and not a row of a table.
     */
    private Questionnaire getDraft() {
        List<Questionnaire> questionnaires = Questionnaire.getByPatientAndProcedure(mPatientId, (int) mProcedureModelId);
        Questionnaire draft = null;
        if (questionnaires != null) {
            for (Questionnaire questionnaire : questionnaires) {
                // Drafts have no parent, no case and no upload info. The last match in the order
                // the query returns is kept.
                if (questionnaire.parentProcedureId <= 0 && questionnaire.caseId <= 0
                        && TextUtils.isEmpty(questionnaire.uploadInfo)) {
                    draft = questionnaire;
                }
            }
        }
        return draft;
    }

    protected void onPreLoadData() {
    }

    /**
     * Fills questions marked populate from the patient's record, unless saved answers were
     * already loaded.
     */
    protected void onLoadDataCompleted() {
        // Runs only for a new, unsaved form that has a patient id, and only when some question
        // asks to be populated.
        if (getActivity() != null && mQuestionnaire == null && !isEditMode && !TextUtils.isEmpty(mPatientId)
                && procedureHelper.isNeedAutoPopulation()) {
            loadPatientTask = new LoadPatientTask(getActivity());
            // Its answers arrive later, in LoadPatientTask.onSuccess.
            loadPatientTask.executeInParallel();
        }
    }

    protected void onUploadCreated() {
        // Nothing happens once the fragment is detached.
        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    protected abstract int getLayout();

    protected JSONArray getAnswers(List<ProcedureElement.BundledResource> resources) throws JSONException {
        // Each page appends its answer and adds any files to resources, which the caller packs
        // with the upload.
        JSONArray answers = new JSONArray();
        for (ProcedurePage page : mProcedure.pages) {
            page.injectAnswer(answers, resources);
        }
        return answers;
    }

    /**
     * Hook: a patient returned here supplies the patient id when none was given.
     */
    protected Patient getPatientInfo() {
        return null;
    }

    /**
     * Hook: createUpload calls it only for calendar models.
     */
    protected Event getEventInfo() {
        return null;
    }

    // ---------------------------------------------------------------- answers

    @Override
    public void populateAnswer(int questionId, String answer) {
        // Every change of an answer re-runs the formulas.
        procedureHelper.populateAnswer(questionId, answer);
        calculateFormula();
    }

    public void populateAnswer(JSONObject data) {
        // Sets answers by field from a JSON object, as LoadPatientTask does with the patient
        // record.
        procedureHelper.populateAnswer(data);
        calculateFormula();
    }

    public String getAnswer(int questionId) {
        return procedureHelper.getAnswer(questionId);
    }

    @Override
    public Map<String, Object> getAnswers() {
        return procedureHelper.getInputs();
    }

    /**
     * Evaluates every formula question with the current answers. Answers set while formulas run
     * do not start another pass.
     */
    @Override
    public void calculateFormula() {
        // Before loadData there are no formulas to run.
        if (mProcedure == null || isCalculating) {
            return;
        }
        isCalculating = true;
        try {
            for (FormulaElement element : procedureHelper.getFormulaElements()) {
                try {
                    // The expression reads answers through this manager, and the map passed in is
                    // empty. An IOException skips only that element.
                    element.setResult(Util.evaluateJsExpression(this, element.getFormula(), new HashMap<String, String>()));
                    element.updateResult();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            // Reset in finally, so an unchecked exception cannot leave formulas switched off for
            // good.
            isCalculating = false;
        }
    }

    // ---------------------------------------------------------------- ProcedureManager

    @Override
    public int getQuestionnaireId() {
        return (int) mProcedureModelId;
    }

    @Override
    public Questionnaire getQuestionnaire() {
        return mQuestionnaire;
    }

    @Override
    public String getPatientId() {
        return mPatientId;
    }

    @Override
    public int getFacilityId() {
        return mFacilityId;
    }

    @Override
    public FragmentManager getDialogFragmentManager() {
        // Dialogs use this fragment's child manager, so they belong to this fragment.
        return getChildFragmentManager();
    }

    @Override
    public boolean isNewUI() {
        // False until loadData has found the model.
        return mProcedureModel != null && mProcedureModel.newUI;
    }

    @Override
    public String getUserRole() {
        User user = UserInfo.getUserLoggedIn();
        if (user == null) {
            return null;
        }
        List<Role> roles = UserRole.getRoles(user.userId);
        // Only the first role counts; the result is null with no signed-in user or no roles.
        return roles == null || roles.isEmpty() ? null : roles.get(0).name;
    }

    @Override
    public void addPendingIntent(int questionId) {
        // Only one question waits at a time; a later call replaces the earlier one.
        pendingIntentQuestionId = questionId;
    }

    @Override
    public void addSubQuestionnaire(long id) {
        if (!subQuestionnaireIds.contains(id)) {
            subQuestionnaireIds.add(id);
        }
    }

    @Override
    public void removeSubQuestionnaire(long id) {
        // id is a long, so it is boxed to Long and removed by value, not by index.
        subQuestionnaireIds.remove(id);
    }

    @Override
    public UploadInfo getUploadInfo() {
        // Built fresh on every call. Intent extras win over the signed-in user's details.
        UploadInfo info = new UploadInfo();
        User user = UserInfo.getUserLoggedIn();
        Intent intent = getActivity() != null ? getActivity().getIntent() : new Intent();
        // Without a signed-in user, the stored username is used.
        info.username = user != null ? user.userName : UserInfo.getUsername();
        info.realName = intent.getStringExtra("ralbelor.RealName");
        if (info.realName == null && user != null) {
            info.realName = user.name;
        }
        info.signingId = intent.getStringExtra("ralbelor.SigningId");
        if (info.signingId == null && user != null) {
            // For example, name N, userName u, userId 7 and email e give "N (u/7) <e>".
            info.signingId = user.name + " (" + user.userName + "/" + user.userId + ") <" + user.email + ">";
        }
        info.signingKey = intent.getStringExtra("ralbelor.PrivateKey");
        // device_public_key from the shared preferences, or null.
        info.devicePubKey = ContextUtil.getPrefsString(getActivity(), "ralbelor.Preferences", "device_public_key", null);
        info.localCaseId = mLocalCaseId;
        // setTableRows overwrites this with the table's id for the rows it creates.
        info.questionId = parentQuestionId;
        // Before loadData, the title from the arguments is used.
        info.procedureTitle = mProcedure != null ? mProcedure.title : questionnaireName;
        return info;
    }

    /**
     * A null request hands back the download already running for that file, with the new bar.
     */
    @Override
    public DownloadFileTask downloadForFile(File file, HttpUriRequest request, ProgressBar progressBar, boolean forPreview) {
        DownloadFileTask task = downloadTasks.get(file.getAbsolutePath());
        if (request == null) {
            if (task != null) {
                task.setProgressBar(progressBar);
            }
            // Null when no download for that file was started here.
            return task;
        }
        task = new DownloadFileTask(getActivity(), file, progressBar);
        // A new request takes over the path's entry in the map.
        downloadTasks.put(file.getAbsolutePath(), task);
        task.executeInParallel(request);
        return task;
    }

    /**
     * Adds one row to the table question tableId, answering the row's questions ids with values.
     * Earlier preset rows of that table are replaced.
     */
    @Override
    public void presetTable(int tableId, int[] ids, String[] values) {
        List<Pair<List<Integer>, List<String>>> rows = new ArrayList<Pair<List<Integer>, List<String>>>();
        List<Integer> idList = new ArrayList<Integer>();
        List<String> valueList = new ArrayList<String>();
        // Pairs stop at the shorter array, so 3 ids and 2 values give 2 answers.
        for (int i = 0; i < ids.length && i < values.length; i++) {
            idList.add(ids[i]);
            valueList.add(values[i]);
        }
        rows.add(new Pair<List<Integer>, List<String>>(idList, valueList));
        // All pairs go into a single row.
        setTableRows(tableId, rows);
    }

    private void setTableRows(Integer tableId, List<Pair<List<Integer>, List<String>>> rows) {
        // Listener callbacks may pass a null table id.
        if (tableId == null) {
            return;
        }
        ProcedurePage page = procedureHelper.getProcedurePage(tableId);
        // Ignored unless the question is a table.
        if (page == null || !(page.element instanceof TableHeaderElement)) {
            return;
        }
        TableHeaderElement table = (TableHeaderElement) page.element;
        UploadInfo uploadInfo = getUploadInfo();
        // The rows' upload info points at the table question and, when the child form exists,
        // carries its title.
        uploadInfo.questionId = tableId;
        ProcedureModel child = ProcedureModel.getById((int) table.getChildProcedureId());
        if (child != null) {
            uploadInfo.procedureTitle = child.getTitle();
        }
        List<Questionnaire> items = new ArrayList<Questionnaire>();
        try {
            for (Pair<List<Integer>, List<String>> row : rows) {
                JSONArray questions = new JSONArray();
                for (int i = 0; i < row.first.size(); i++) {
                    JSONObject question = new JSONObject();
                    question.put("id", row.first.get(i));
                    question.put("answer", row.second.get(i));
                    questions.put(question);
                }
                // Case id -1 keeps case_id out of the rows' answers.
                JSONObject answers = createAnswersJSON(questions, (int) table.getChildProcedureId(), -1);
                Questionnaire questionnaire = new Questionnaire(mFacilityId, mPatientId,
                        (int) table.getChildProcedureId(), uploadInfo.username, answers.toString());
                // A parent id keeps these rows out of getDraft.
                questionnaire.parentProcedureId = getQuestionnaireId();
                questionnaire.uploadInfo = new Gson().toJson(uploadInfo, UploadInfo.class);
                // Each row is saved as soon as it is built.
                questionnaire.save();
                items.add(questionnaire);
            }
        } catch (JSONException e) {
            // A JSON failure stops the loop; rows already saved are still added to the table.
            e.printStackTrace();
        }
        table.addItems(items, true);
    }

    @Override
    public ProcedureElement createCustomQuestionElement(String type, String subtype, Context context, Procedure procedure, ProcedurePage page, JSONObject data) throws JSONException {
        return null;
    }

    @Override
    public void showTab(boolean show, int index) {
    }

    @Override
    public void goNextQuestion() {
    }

    @Override
    public void submit() {
        // Always takes the non-draft path, which is createUpload.
        requestPassword(false);
    }

    // ---------------------------------------------------------------- results and links

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both device request codes go to the helper that last opened its screen. If none has been
        // recorded, RocheHelper gets them.
        if (requestCode == DEVICE_REQUEST_CODE || requestCode == DEVICE_HISTORY_REQUEST_CODE) {
            if (deviceHelper == g6pdHelper) {
                g6pdHelper.handleResult(requestCode, resultCode, data);
            } else {
                rocheHelper.handleResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Readings sent back by the ReMeDi Nova apps go to RemediNovaHelper; other intents (files
     * shared into the form) go to the question waiting for them, else to the first question that
     * takes them.
     */
    public void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Intents carrying SENSOR_TYPE are handled even before loadData.
        if (intent.hasExtra(RemediNovaHelper.SENSOR_TYPE)) {
            remediNovaHelper.handleIntent(intent);
            return;
        }
        if (mProcedure == null) {
            return;
        }
        // The question recorded by addPendingIntent gets the first chance.
        ProcedurePage pending = procedureHelper.getProcedurePage(pendingIntentQuestionId);
        if (pending != null && pending.element instanceof OnNewIntentListener
                && ((OnNewIntentListener) pending.element).onNewIntent(intent)) {
            // Cleared only when that question accepts the intent.
            pendingIntentQuestionId = -1;
            return;
        }
        // Otherwise the first page whose element accepts the intent takes it.
        for (ProcedurePage page : procedureHelper.getAllPages()) {
            if (page.element instanceof OnNewIntentListener && ((OnNewIntentListener) page.element).onNewIntent(intent)) {
                return;
            }
        }
    }

    /**
     * Links from instruction web views: remedinova…:// opens a ReMeDi Nova app, roche…:// the
     * glucometer and g6pd…:// the G6PD analyser.
     */
    @Override
    public void handleCustomUrl(String url) {
        Uri uri = Uri.parse(url);
        // A URL without a scheme matches none of the prefixes.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme();
        // These are prefix matches, so any scheme that starts with the word is taken.
        if (scheme.startsWith("remedinova")) {
            remediNovaHelper.openApp(getActivity(), uri);
        } else if (scheme.startsWith("roche")) {
            // Recorded before the helper runs, so onActivityResult routes the result to it.
            deviceHelper = rocheHelper;
            rocheHelper.handleUri(uri);
        } else if (scheme.startsWith("g6pd")) {
            deviceHelper = g6pdHelper;
            g6pdHelper.handleUri(uri);
        }
    }

    private void setAnswers(Object... idsAndValues) {
        // Arguments come as id, value pairs. A pair with a null id or value is skipped, and an odd
        // last item is ignored. For example, (5, "6.1", null, "mmol/L") sets only question 5. Ids
        // must be Integer, or the cast throws.
        for (int i = 0; i + 1 < idsAndValues.length; i += 2) {
            if (idsAndValues[i] != null && idsAndValues[i + 1] != null) {
                populateAnswer((Integer) idsAndValues[i], idsAndValues[i + 1].toString());
            }
        }
        // populateAnswer already recalculates after each pair; this extra pass runs even when no
        // pair was set.
        calculateFormula();
    }

    @Override
    public void onSetGlucometerResult(Integer glucoseQuestionId, String glucoseConcentration, Integer unitQuestionId, String unit) {
        setAnswers(glucoseQuestionId, glucoseConcentration, unitQuestionId, unit);
    }

    @Override
    public void onSetGlucometerResults(Integer tableQuestionId, List<Pair<List<Integer>, List<String>>> results) {
        // A list of readings becomes table rows rather than single answers.
        setTableRows(tableQuestionId, results);
    }

    @Override
    public void onSetG6pdResult(Integer g6pdQuestionId, String g6pd, Integer hemoglobinQuestionId, String hemoglobin,
                                Integer temperatureQuestionId, String temperature, Integer timeQuestionId, String time,
                                Integer deviceQuestionId, String device) {
        setAnswers(g6pdQuestionId, g6pd, hemoglobinQuestionId, hemoglobin, temperatureQuestionId, temperature,
                timeQuestionId, time, deviceQuestionId, device);
    }

    @Override
    public void onSetThermometerResult(Integer tempCQuestionId, String tempC, Integer tempFQuestionId, String tempF) {
        setAnswers(tempCQuestionId, tempC, tempFQuestionId, tempF);
    }

    @Override
    public void onSetBloodPressureResult(Integer systolicQuestionId, String systolic, Integer diastolicQuestionId, String diastolic,
                                         Integer pulseRateQuestionId, String pulseRate) {
        setAnswers(systolicQuestionId, systolic, diastolicQuestionId, diastolic, pulseRateQuestionId, pulseRate);
    }

    @Override
    public void onSetPulseOxiMeterResult(Integer spo2QuestionId, String spo2, Integer pulseRateQuestionId, String pulseRate) {
        setAnswers(spo2QuestionId, spo2, pulseRateQuestionId, pulseRate);
    }

    @Override
    public void onSetLipidProfileResult(Integer totalCholesterolQuestionId, String totalCholesterol, Integer hdlCholesterolQuestionId, String hdl,
                                        Integer triglyceridesQuestionId, String triglycerides, Integer ldlFriedewaldQuestionId, String ldlFriedewald,
                                        Integer ldlIranianQuestionId, String ldlIranian) {
        setAnswers(totalCholesterolQuestionId, totalCholesterol, hdlCholesterolQuestionId, hdl, triglyceridesQuestionId, triglycerides,
                ldlFriedewaldQuestionId, ldlFriedewald, ldlIranianQuestionId, ldlIranian);
    }

    /**
     * The graph question gets the twelve leads as a JSON object of sample arrays.
     */
    @Override
    public void onSetECGResult(Integer pulseRateQuestionId, String pulseRate, Integer ecgGraphQuestionId, short[] lead1Short, short[] lead2Short,
                               short[] lead3Short, short[] avrLead, short[] avlLead, short[] avfLead, short[] v1Lead, short[] v2Lead,
                               short[] v3Lead, short[] v4Lead, short[] v5Lead, short[] v6Lead) {
        // Stays null if building the object fails, and setAnswers then skips the graph question.
        String graph = null;
        try {
            JSONObject leads = new JSONObject();
            String[] names = {RemediNovaHelper.ECG_LEAD1, RemediNovaHelper.ECG_LEAD2, RemediNovaHelper.ECG_LEAD3,
                    RemediNovaHelper.ECG_AVR, RemediNovaHelper.ECG_AVL, RemediNovaHelper.ECG_AVF, RemediNovaHelper.ECG_V1,
                    RemediNovaHelper.ECG_V2, RemediNovaHelper.ECG_V3, RemediNovaHelper.ECG_V4, RemediNovaHelper.ECG_V5,
                    RemediNovaHelper.ECG_V6};
            short[][] values = {lead1Short, lead2Short, lead3Short, avrLead, avlLead, avfLead, v1Lead, v2Lead, v3Lead,
                    v4Lead, v5Lead, v6Lead};
            for (int i = 0; i < names.length; i++) {
                // Leads that are missing are left out of the object.
                if (values[i] != null) {
                    // Arrays.toString gives text such as "[1, -2, 3]", which JSONArray parses back
                    // into numbers.
                    leads.put(names[i], new JSONArray(Arrays.toString(values[i])));
                }
            }
            graph = leads.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setAnswers(pulseRateQuestionId, pulseRate, ecgGraphQuestionId, graph);
    }

    @Override
    public void onSetOpticalReaderResult(Integer imageQuestionId, String imagePath, Integer testNameQuestionId, String testName,
                                         Integer testResultQuestionId, String testResult, Integer imageNameQuestionId, String imageName) {
        setAnswers(imageQuestionId, imagePath, testNameQuestionId, testName, testResultQuestionId, testResult,
                imageNameQuestionId, imageName);
    }

    @Override
    public void onSetGlucometerResult(Integer glucoseQuestionId, String glucometerValue) {
        setAnswers(glucoseQuestionId, glucometerValue);
    }

    @Override
    public void onSetFetalDopplerResult(Integer heartRateQuestionId, String heartRate) {
        setAnswers(heartRateQuestionId, heartRate);
    }

    @Override
    public void onSetStethoscopeResult(Integer stethoscopeQuestionId, String stethoReading) {
        setAnswers(stethoscopeQuestionId, stethoReading);
    }

    // ---------------------------------------------------------------- draft and upload

    /**
     * A draft is stored as it is; otherwise the answers are packed, encrypted and queued.
     */
    public void requestPassword(boolean draft) {
        // Does nothing before loadData or after the fragment is detached.
        if (mProcedure == null || getActivity() == null) {
            return;
        }
        if (draft) {
            saveDraft();
        } else {
            createUpload();
        }
    }

    private void saveDraft() {
        // The first draft creates the row; later drafts overwrite its answers.
        if (mQuestionnaire == null) {
            mQuestionnaire = new Questionnaire(mFacilityId, mPatientId, (int) mProcedureModelId, UserInfo.getUsername(), null);
        }
        // uploadInfo is not set here; getDraft and the discard dialog look for rows without it.
        mQuestionnaire.answers = mProcedure.contentsToJSON(true).toString();
        mQuestionnaire.save();
        Toast.makeText(getActivity(), R.string.questionnaire_draft_saved, Toast.LENGTH_SHORT).show();
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    /**
     * The answers.json of an upload: the questions and who submitted them for whom.
     */
    private JSONObject createAnswersJSON(JSONArray questions, int procedureId, long caseId) throws JSONException {
        JSONObject answers = new JSONObject();
        answers.put("questions", questions);
        // A case id of 0 or less is left out.
        if (caseId > 0) {
            answers.put("case_id", caseId);
        }
        User user = UserInfo.getUserLoggedIn();
        if (user != null) {
            // The requester is added only when someone is signed in.
            answers.put("requester", user.userId);
        }
        answers.put("patient_id", mPatientId);
        answers.put("facility_id", mFacilityId);
        answers.put("procedure_id", procedureId);
        answers.put("user_agent", ContextUtil.getFullIdentifier(getActivity()));
        answers.put("device_unique_number", Util.getDeviceId(getActivity()));
        return answers;
    }

    private void createUpload() {
        Activity activity = getActivity();
        // getAnswers fills this with the files to pack.
        List<ProcedureElement.BundledResource> resources = new ArrayList<ProcedureElement.BundledResource>();
        JSONObject answers;
        JSONArray questions;
        try {
            questions = getAnswers(resources);
            Patient patient = getPatientInfo();
            // The subclass's patient supplies the id only when none was given.
            if (TextUtils.isEmpty(mPatientId) && patient != null && !TextUtils.isEmpty(patient.getIdentifier())) {
                mPatientId = patient.getIdentifier();
            }
            // A row of a table edited again keeps the case the server made for it.
            long caseId = mCaseId <= 0 && mQuestionnaire != null ? mQuestionnaire.caseId : mCaseId;
            // For example, mCaseId -1 with a saved questionnaire whose caseId is 42 gives 42.
            answers = createAnswersJSON(questions, (int) mProcedureModelId, caseId);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(activity, R.string.unknown_error, Toast.LENGTH_LONG).show();
            // Nothing has been saved yet, so the form stays open as it was.
            return;
        }
        UploadInfo info = getUploadInfo();

        if (mQuestionnaire == null) {
            mQuestionnaire = new Questionnaire(mFacilityId, mPatientId, (int) mProcedureModelId, info.username, null);
        }
        // Patient and facility are copied again, since they may have changed after the row was
        // made.
        mQuestionnaire.patientId = mPatientId;
        mQuestionnaire.facilityId = mFacilityId;
        mQuestionnaire.answers = answers.toString();
        mQuestionnaire.resources = new Gson().toJson(resources);
        mQuestionnaire.uploadInfo = new Gson().toJson(info, UploadInfo.class);

        // A row of a table form is kept until the parent form is uploaded.
        if (isPendingCase) {
            // A table-row form stops here. The row is saved with its parent id, and no Case,
            // Upload or SubmitTask is created.
            mQuestionnaire.parentProcedureId = (int) parentProcedureModelId;
            mQuestionnaire.save();
            onUploadCreated();
            return;
        }
        // A form opened from a table but not pending still records its parent.
        if (parentProcedureModelId > 0) {
            mQuestionnaire.parentProcedureId = (int) parentProcedureModelId;
        }

        // The local case lets the upload be opened again for editing.
        Case localCase = mLocalCaseId > 0 ? Case.load(Case.class, mLocalCaseId) : null;
        if (localCase == null) {
            localCase = new Case();
            localCase.setCreateAt(new Date());
            // A new case carries the server case id when there is one.
            if (mCaseId > 0) {
                localCase.setCaseId(mCaseId);
            }
        }
        localCase.setQuestionnaireId((int) mProcedureModelId);
        localCase.setFacilityId(mFacilityId);
        localCase.setPatientIdentifier(mPatientId);
        localCase.setQuestionnaireName(info.procedureTitle);
        localCase.setQuestions(questions.toString());
        localCase.setUpdatedAt(new Date());

        Event event = null;
        // mProcedureModel is set here, since mProcedure exists only after the model was found.
        if (mProcedureModel.isCalendar) {
            event = getEventInfo();
        }
        if (event != null) {
            // Saved first so that its id can be put on the case.
            event.save();
            localCase.eventLocalId = event.getId();
        }
        localCase.save();
        // The id exists only after the save, so the upload info is rebuilt with it and the
        // questionnaire is saved again.
        mLocalCaseId = localCase.getId();
        info.localCaseId = mLocalCaseId;
        mQuestionnaire.uploadInfo = new Gson().toJson(info, UploadInfo.class);
        mQuestionnaire.save();

        Upload upload = new Upload();
        upload.submiter = info.realName;
        upload.questionnaireTitle = info.procedureTitle;
        upload.patientId = mPatientId;
        // A fresh random UUID for each upload.
        upload.uuid = UUID.randomUUID().toString();
        upload.percentage = 0;
        upload.size = 0;
        upload.createTime = new Date();
        upload.endTime = new Date(0);
        upload.status = "60_writing";
        upload.userName = info.username;
        // The questionnaire was saved above, so its id is set.
        upload.questionnaireId = mQuestionnaire.getId();
        upload.localCaseId = mLocalCaseId;
        upload.localEventId = event != null ? event.getId() : 0;
        upload.save();

        // The rows added to table questions go up once the server has created this case.
        for (Long id : subQuestionnaireIds) {
            Questionnaire child = Questionnaire.load(Questionnaire.class, id);
            if (child != null) {
                // Links each child row to this questionnaire and upload; ids whose row no longer
                // loads are skipped.
                child.parentQuestionnaireId = mQuestionnaire.getId();
                child.parentUploadId = upload.getId();
                child.save();
            }
        }

        // The answers string passed here is the same one saved on the questionnaire.
        submitTask = new SubmitTask(activity, upload.getId(), info, answers.toString(),
                resources.toArray(new ProcedureElement.BundledResource[resources.size()]));
        submitTask.executeInParallel();
    }

    /**
     * Encrypts and signs the answers and files into the upload's file, then wakes the uploader.
     */
    private class SubmitTask extends DetachableProgressTask<Void, Exception> {
        private long uploadId;
        private UploadInfo info;
        private String answers;
        private ProcedureElement.BundledResource[] resources;

        SubmitTask(Activity activity, long uploadId, UploadInfo info, String answers, ProcedureElement.BundledResource[] resources) {
            // No title, only the submitting message.
            super(activity, 0, R.string.submitting);
            this.uploadId = uploadId;
            this.info = info;
            this.answers = answers;
            this.resources = resources;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                CaseUtil.encryptCase(ctx, String.valueOf(uploadId), info.signingId, info.devicePubKey, info.signingKey,
                        answers, (int) mProcedureModelId, resources, this);
            } catch (Exception e) {
                // Returned rather than thrown, so onPostExecute can report it.
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception result) {
            super.onPostExecute(result);
            // On failure the saved rows remain, and the screen stays open with an error message.
            if (result != null) {
                result.printStackTrace();
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.unknown_error, Toast.LENGTH_LONG).show();
                }
                return;
            }
            // Clears the stored case, questionnaire, patient and facility, so a later launch
            // restores nothing from this form.
            ActivityUtil.forgetCaseData(ctx);
            ActivityUtil.saveQuestionnaire(ctx, null);
            ActivityUtil.savePatientId(ctx, "");
            ActivityUtil.saveFacilityId(ctx, -1);
            // The broadcast goes out even when the activity is gone; only closing the screen needs
            // the activity.
            Intent intent = new Intent(ctx, UploadReceiver.class);
            intent.setAction(ActivityUtil.INTENT_ACTION_UPLOAD);
            ctx.sendBroadcast(intent);
            if (getActivity() != null) {
                onUploadCreated();
            }
        }
    }

    public void showConfirmDiscardDialog() {
        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.questionnaire_discard_confirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a saved row without upload info is deleted, so rows already queued
                        // for upload remain.
                        if (mQuestionnaire != null && mQuestionnaire.getId() != null && TextUtils.isEmpty(mQuestionnaire.uploadInfo)) {
                            mQuestionnaire.delete();
                        }
                        ActivityUtil.forgetCaseData(getActivity());
                        ActivityUtil.saveQuestionnaire(getActivity(), null);
                        getActivity().setResult(Activity.RESULT_CANCELED);
                        getActivity().finish();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // ---------------------------------------------------------------- lifecycle

    /**
     * Keeps the answers and pending requests, so a form whose activity was dropped while a camera
     * or picker was open comes back as it was.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Before loadData nothing is saved.
        if (mProcedure != null) {
            // Without a location helper, each coordinate is LOCATION_NEVER_REPORTED.
            double longitude = locationHelper != null ? locationHelper.longitude : LocationHelper.LOCATION_NEVER_REPORTED;
            double latitude = locationHelper != null ? locationHelper.latitude : LocationHelper.LOCATION_NEVER_REPORTED;
            double precision = locationHelper != null ? locationHelper.locationPrecision : LocationHelper.LOCATION_NEVER_REPORTED;
            QuestionnaireInstance instance = new QuestionnaireInstance(mProcedureModelId, mPatientId, mFacilityId,
                    mCurrentPageId, longitude, latitude, precision, mProcedure.contentsToJSON(true).toString(),
                    mPendingActivityResults);
            outState.putSerializable(STATE_INSTANCE, instance);
            // Also stored through ActivityUtil, outside the bundle; a successful submit or a
            // discard clears it.
            ActivityUtil.saveQuestionnaire(getActivity(), instance);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadPatientTask != null) {
            // The patient lookup is cancelled, while the submit and the downloads are only
            // detached.
            loadPatientTask.cancel(true);
        }
        if (submitTask != null) {
            submitTask.detach();
        }
        for (DownloadFileTask task : downloadTasks.values()) {
            task.detach();
        }
        if (locationHelper != null) {
            locationHelper.stopLocationListener();
        }
        procedureHelper.destroy();
    }

    /**
     * Looks the patient up on the server and fills the questions whose field matches a key of
     * the patient's record.
     */
    public class LoadPatientTask extends ApiTask {

        public LoadPatientTask(Activity activity) {
            super(activity);
        }

        @Override
        protected String getApiLink() {
            return "api/search_patient";
        }

        @Override
        protected ArrayList<NameValuePair> getParams() {
            ArrayList<NameValuePair> params = super.getParams();
            // The patient id is sent as "name".
            params.add(new BasicNameValuePair("name", mPatientId));
            if (mFacilityId > 0) {
                // fid is sent only for a known facility.
                params.add(new BasicNameValuePair("fid", String.valueOf(mFacilityId)));
            }
            return params;
        }

        @Override
        protected void onSuccess(JSONObject response) {
            JSONArray data = response.optJSONArray("data");
            // With no data or no activity, nothing is filled.
            if (data == null || data.length() == 0 || getActivity() == null) {
                return;
            }
            JSONObject patient = null;
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.optJSONObject(i);
                // The first item whose identifier or id equals the patient id, ignoring case, is
                // used.
                if (item != null && (mPatientId.equalsIgnoreCase(item.optString("identifier"))
                        || mPatientId.equalsIgnoreCase(item.optString("id")))) {
                    patient = item;
                    break;
                }
            }
            if (patient != null) {
                // Fills questions by field and re-runs the formulas.
                populateAnswer(patient);
            }
        }
    }
}

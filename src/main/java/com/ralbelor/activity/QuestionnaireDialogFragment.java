/*
 * Shows a set of questionnaire pages as one scrolling, full-width dialog and keeps it open until
 * every visible answer validates. The caller passes ids through newInstance and must call
 * setSubQuestions before the dialog is created. onCreateDialog then builds a Procedure from those
 * pages (initData), walks them in order recording each under a running index and its section
 * (initView, initializeViews, nextPage), and adds section headers, page views and Cancel/Done
 * buttons. Closing goes through dismiss, which runs validate unless Cancel set isCancel, and
 * onDismiss asks the parent questionnaire fragment to recalculate its formulas. Activity results
 * are routed back to the page element that started the request, and reviewed pictures are copied
 * into stored images by AttachImageTask.
 */
package com.ralbelor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.ralbelor.R;
import com.ralbelor.db.model.Image;
import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.fragment.questionnaire.BaseQuestionnaireFragment;
import com.ralbelor.model.Procedure;
import com.ralbelor.procedure.ITextEntryElement;
import com.ralbelor.procedure.PictureElement;
import com.ralbelor.procedure.ProcedureElement;
import com.ralbelor.procedure.ProcedurePage;
import com.ralbelor.procedure.ProcedureParseException;
import com.ralbelor.procedure.TextElement;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.IOUtil;
import com.ralbelor.util.ResourceUtil;
import com.dalverex.AsyncActivity;
import com.dalverex.DetachableProgressTask;
import com.dalverex.OnActivityResultListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class QuestionnaireDialogFragment extends DialogFragment {

    private static final String TAG = "QuestionnaireDialogFragment";
    /**
     * Sentinel page ids for the walk in initView: the loop starts at PAGE_ID_ENTRY and stops once
     * mCurrentPageId is set to PAGE_SUBMISSION.
     */
    private static final int PAGE_SUBMISSION = 100000000;
    private static final int PAGE_ID_ENTRY = 100000001;
    /**
     * Walk index to page, in the order initView visits pages; initView reads the entry at count -
     * 1 to find the next page.
     */
    private Map<Integer, ProcedurePage> mQuestionnaireTags = new LinkedHashMap<>();
    /**
     * Section name to (walk index to page). Both maps keep insertion order, so sections appear in
     * the order their first page was visited, and validate and the layout both follow that order.
     */
    private Map<String, Map<Integer, ProcedurePage>> mQuestionnaireViews = new LinkedHashMap<>();
    private int mCurrentPageId = PAGE_ID_ENTRY;
    /**
     * Request code to question id, filled in startActivityForResult and read in onActivityResult
     * to route a result back to that page's element.
     */
    private HashMap<Integer, Integer> mPendingActivityResults = new HashMap<>();
    public static final String ANSWER_ID = "answer_id";
    public static final String QUESTIONNAIRE_ID = "questionnaire_id";
    public static final String QUESTION_ID = "question_id";
    /**
     * Intent extra naming the requesting question; it is stripped from the intent before launch.
     */
    public static final String QUESTION_INTENT_KEY = "questionId";

    private ScrollView scrollView;
    private LinearLayout linearLayout;
    private Procedure mProcedure;
    private View mView;
    /**
     * Scan flag for nextPage: set once the starting page has been passed, so the following page is
     * returned; the one-argument nextPage resets it before each scan.
     */
    private boolean useNext;
    private long mQuestionnaireId;
    /**
     * Number of pages recorded so far and the index key for the next one; initView does not reset
     * it.
     */
    private int count;
    /**
     * Set only by the Cancel button, so that dismiss closes without validating.
     */
    private boolean isCancel;
    private OnQuestionnaireDialogListener listener;
    public Button btnDone;

    /**
     * Only the questionnaire id is read back in this class, in onCreateDialog; setSubQuestions
     * must still be called before the dialog is shown.
     */
    public static QuestionnaireDialogFragment newInstance(long questionnaireId, int questionId) {
        QuestionnaireDialogFragment fragment = new QuestionnaireDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(QUESTIONNAIRE_ID, questionnaireId);
        bundle.putInt(QUESTION_ID, questionId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Pages to display; while null, onCreateDialog returns an empty dialog without loading data or
     * building views.
     */
    private ProcedurePage[] subQuestions;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        mView = inflater.inflate(R.layout.dialog_fragment_questionnaire, null);
        // Back press goes through the fragment's dismiss, so validation still decides whether the
        // dialog closes.
        Dialog d = new Dialog(getActivity()) {
            @Override
            public void onBackPressed() {
                QuestionnaireDialogFragment.this.dismiss();
            }
        };
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(mView);
        // A transparent window background plus MATCH_PARENT width let the inflated layout supply
        // the dialog's look across the full screen width.
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancelable, so touches outside do not close it; every close path goes through
        // dismiss.
        d.setCancelable(false);
        WindowManager.LayoutParams params = d.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        d.getWindow().setAttributes(params);
        if(subQuestions != null) {
            // A missing argument yields -1, which is then used as the lookup id.
            mQuestionnaireId = getArguments().getLong(QUESTIONNAIRE_ID, -1);
            initData();
            // mProcedure stays null when parsing failed, and initData has then already dismissed.
            if (mProcedure != null) {
                initView();
            }
        }
        return d;
    }

    protected void initData() {
        try {
            // Without a stored model the procedure gets an empty title and author and group 0.
            ProcedureModel proModel = ProcedureModel.getById((int) mQuestionnaireId);
            String title = "", author = "";
            int groupId = 0;
            if (proModel != null) {
                title = proModel.title;
                author = proModel.author;
                groupId = proModel.groupId;
            }
            // A parent that is not a BaseQuestionnaireFragment makes this cast throw
            // ClassCastException.
            mProcedure = new Procedure((BaseQuestionnaireFragment) getParentFragment(), (int) mQuestionnaireId, title, author, groupId, subQuestions);
        } catch (ProcedureParseException e) {
            FirebaseCrashlytics.getInstance().log("Unable to re-parse procedures.");
            final String msg = "Error in procedure parsing: " + e.toString();
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            dismiss();
        }
    }


    @Override
    public void dismiss() {
        if (isCancel) {
            super.dismiss();
        } else {
            // First visible element that fails validation, or null when all pass.
            final ProcedureElement errorElement = validate();
            if (errorElement == null) {
                super.dismiss();
            } else {
                if (errorElement instanceof ITextEntryElement) {
                    ITextEntryElement entryElement = (ITextEntryElement) errorElement;
                    String rangeError = entryElement.validateRange();
                    // A range error is shown inline on the field instead of in an alert, and the
                    // dialog stays open.
                    if (rangeError != null) {
                        final View elementView = errorElement.getView();
                        entryElement.getEditText().setError(rangeError);
                        // Posted so the scroll runs after the current event and the error display
                        // are processed; it scrolls to the top of the element view's parent inside
                        // the scroll view.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                View parent = (View) elementView.getParent();
                                int top = parent.getTop();
                                scrollView.smoothScrollTo(0, top);
                            }
                        });
                        return;
                    }
                }
                // Any other failure shows the element's message, and pressing OK scrolls to the
                // offending element; the dialog itself stays open in both branches.
                new AlertDialog.Builder(getActivity())
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final View elementView = errorElement.getView();
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        View parent = (View) elementView.getParent();
                                        int top = parent.getTop();
                                        scrollView.smoothScrollTo(0, top);
                                    }
                                });
                            }
                        }).setMessage(errorElement.getErrorMessage()).create().show();
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs after every close, including Cancel: the parent recalculates formulas if the
        // fragment is still attached and the parent has the expected type.
        if (null!=getActivity() && getParentFragment() instanceof BaseQuestionnaireFragment) {
            ((BaseQuestionnaireFragment) getParentFragment()).calculateFormula();
        }
        super.onDismiss(dialog);
    }

    /**
     * Empty override: the dialog is not cancelable and Back is routed through dismiss instead.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
    }

    /**
     * Ensure that all the information has been entered from the user
     */
    private ProcedureElement validate() {
        // Checks sections in display order and pages in walk order, stopping at the first failure;
        // hidden elements are skipped, and empty maps return null.
        Iterator<Map<Integer, ProcedurePage>> dataIterator = mQuestionnaireViews.values().iterator();
        while (dataIterator.hasNext()) {
            Iterator<Map.Entry<Integer, ProcedurePage>> pageIterator = dataIterator.next().entrySet().iterator();
            while (pageIterator.hasNext()) {
                ProcedurePage procedurePage = pageIterator.next().getValue();
                if (!procedurePage.element.isHidden()) {
                    if (!procedurePage.element.validate()) {
                        return procedurePage.element;
                    }
                }
            }
        }
        return null;
    }

    private View initView() {
        // Walks the procedure from its first page: each step records the page via initializeViews
        // and bumps count, then nextPage finds the page after the one recorded at count - 1. For
        // pages [A, B, C] this records 0:A, 1:B, 2:C, and nextPage(C) returns null, which ends the
        // loop.
        mCurrentPageId = PAGE_ID_ENTRY;
        scrollView = (ScrollView) mView.findViewById(R.id.questionnaire_scroll_view);
        linearLayout = (LinearLayout) mView.findViewById(R.id.questionnaire_container);
        linearLayout.removeAllViews();
        while (mCurrentPageId != PAGE_SUBMISSION) {
            boolean shouldIncrementIndex = false;
            ProcedurePage procedurePage;
            // With no pages the else branch runs with count 0; get(-1) yields null, no page
            // matches it, and the walk ends at once.
            if (mCurrentPageId == PAGE_ID_ENTRY && mProcedure.getPageCount() > 0) {
                mCurrentPageId = mProcedure.getFirstId();
                procedurePage = mProcedure.getPage(mCurrentPageId);
                initializeViews(procedurePage);
                shouldIncrementIndex = true;
            } else {
                procedurePage = nextPage(mQuestionnaireTags.get(count - 1));
                if (procedurePage == null) {
                    mCurrentPageId = PAGE_SUBMISSION;
                } else {
                    mCurrentPageId = procedurePage.element.id;
                    initializeViews(procedurePage);
                    shouldIncrementIndex = true;
                }
            }
            if (shouldIncrementIndex) {
                ++count;
            }

        }
        // add all the question objects in the ui (with labels and section headers)
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Becomes true if any shown element is not a TextElement; only then is the Cancel button
        // added.
        boolean needToAddBottomMargin = false;
        for (Map.Entry<String, Map<Integer, ProcedurePage>> entry : mQuestionnaireViews.entrySet()) {
            // Pages whose section name is empty get no header.
            if (!entry.getKey().isEmpty()) {
                View section = inflater.inflate(R.layout.procedure_runner_section, null);
                TextView sectionField = (TextView) section.findViewById(R.id.procedure_section_field);
                sectionField.setText(entry.getKey());
                linearLayout.addView(section);
            }
            // Local counter shadowing the field; it counts only the pages actually added in this
            // section.
            int count = 0;
            for (Map.Entry<Integer, ProcedurePage> objects : entry.getValue().entrySet()) {
                ProcedurePage page = objects.getValue();
                // Pages marked removeInProfile are left out of the layout but are still checked by
                // validate unless hidden.
                if (!page.element.isHidden() && !page.element.removeInProfile) {
                    if (!(page.element instanceof TextElement)) {
                        needToAddBottomMargin = true;
                    }
                    page.element.dialogFragment = this;
                    View v = wrapViewWithInterface(page, count++ < entry.getValue().size() - 1);
                    linearLayout.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            }
        }
        initBottomViews(linearLayout, needToAddBottomMargin);
        // Hide keyboard when touching other area in screen.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ActivityUtil.dismissVirtualKeyboard(v);
                return false;
            }
        });
        return scrollView;
    }

    /**
     * Adds a centered button row under the questions; btnDone is always created, and Cancel is
     * added only when needToAddBottomMargin is true.
     */
    public void initBottomViews(LinearLayout linearLayout, boolean needToAddBottomMargin) {
        LinearLayout group = new LinearLayout(getActivity());
        group.setOrientation(LinearLayout.HORIZONTAL);
        if (needToAddBottomMargin) {
            Button btnCancel = createButton(R.string.cancel);
            LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lParam.setMarginEnd(getResources().getDimensionPixelOffset(R.dimen.view_vertical_margin_medium));
            group.addView(btnCancel, lParam);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityUtil.dismissVirtualKeyboard(v);
                    // Set before dismiss so it closes without validating; listener.onCancel
                    // follows the close.
                    isCancel = true;
                    QuestionnaireDialogFragment.this.dismiss();
                    if (null != listener) {
                        listener.onCancel();
                    }
                }
            });
        }
        btnDone = createButton(R.string.done);
        group.addView(btnDone);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = getResources().getDimensionPixelOffset(R.dimen.view_vertical_padding_medium);
        linearLayout.addView(group, params);

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtil.dismissVirtualKeyboard(v);
                // dismiss keeps the dialog open on a validation failure; validate runs again here,
                // so onDone fires only when the answers passed and the dialog closed.
                QuestionnaireDialogFragment.this.dismiss();
                if (null != listener && validate() == null) {
                    listener.onDone();
                }
            }
        });
    }

    /**
     * Builds an uppercase button with white text on the primary color, with a minimum width taken
     * from resources.
     */
    protected Button createButton(int resourceId) {
        Button btn = new Button(getActivity());
        btn.setTextColor(getResources().getColor(R.color.white));
        btn.setBackgroundColor(ResourceUtil.getPrimaryColor());
        btn.setAllCaps(true);
        btn.setMinWidth(getResources().getDimensionPixelOffset(R.dimen.edit_text_min_width));
        btn.setText(resourceId);
        return btn;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the procedure built in initData, if there is one.
        if (mProcedure != null) {
            mProcedure.destroy();
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // When the intent names a question, remember which question owns this request code;
        // reusing a request code replaces the earlier mapping.
        int questionId = intent.getIntExtra(QUESTION_INTENT_KEY, -1);
        if (questionId != -1) {
            mPendingActivityResults.put(requestCode, questionId);
            intent.removeExtra(QUESTION_INTENT_KEY);
        }
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        if (mProcedure != null) {
            try {
                // A missing mapping (null unboxing), a missing page or an element that is not an
                // OnActivityResultListener throws here; the exception is swallowed and the result
                // falls through to the generic handling below.
                int id = mPendingActivityResults.get(requestCode);
                ProcedureElement element = mProcedure.getPage(id).element;
                // The element returning true means it consumed the result.
                if (((OnActivityResultListener) element).onActivityResult(getActivity(), requestCode, resultCode, data)) {
                    return;
                }
            } catch (Exception e) {
            }
        }

        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // A reviewed picture returns its URI, element id and tag; the image is copied in the
            // background, and the host activity is also given the task to track if it is an
            // AsyncActivity.
            case PictureElement.IMAGE_REVIEW: {
                Uri uri = data.getParcelableExtra("EXTRA_BITMAP");
                int elementId = data.getIntExtra("EXTRA_ID", -1);
                String tag = data.getStringExtra("EXTRA_TAG");
                if (uri != null && elementId != -1) {
                    AttachImageTask attachImage = new AttachImageTask(getActivity(), elementId, (int) mQuestionnaireId, tag);
                    attachImage.executeInParallel(uri);
                    if (getActivity() instanceof AsyncActivity) {
                        ((AsyncActivity) getActivity()).startAsyncTask(attachImage);
                    }
                }
                break;
            }
            default:
                Log.d(TAG, "Unexpected activity result " + requestCode);
        }
    }

    /**
     * Copies a picked image into app storage as a new Image row, then opens the annotation screen
     * for it.
     */
    public static class AttachImageTask extends DetachableProgressTask<Uri, Image> {
        int elementId;
        int questionnaireId;
        String tag;

        /**
         * resultId is stored as the questionnaire id of the new image.
         */
        public AttachImageTask(Activity activity, int elementId, int resultId, String tag) {
            super(activity, R.string.procedure_runner_attaching_image, 0);
            this.elementId = elementId;
            this.questionnaireId = resultId;
            this.tag = tag;
        }

        @Override
        protected Image doInBackground(Uri... params) {
            // Saving first gives the image its id, which names the file the content is copied
            // into; a null tag becomes an empty string.
            Image image = new Image(elementId, questionnaireId, tag == null ? "" : tag);
            image.extension = ".jpg";
            image.save();

            try {
                File file = IOUtil.getImageFile(ctx, image.getId() + "");
                try (FileOutputStream stream = new FileOutputStream(file);
                     InputStream inputStream = ctx.getContentResolver().openInputStream(params[0])) {
                    IOUtil.copyAll(inputStream, stream);
                }
            } catch (IOException | OutOfMemoryError e) {
                image.delete();
                return null;
            }
            // Marked valid and saved again only after the file is fully written.
            image.fileValid = true;
            image.save();
            return image;
        }

        @Override
        protected void onPostExecute(Image image) {
            super.onPostExecute(image);
            // Opens the annotator only if the task is still attached to an activity and the copy
            // succeeded.
            if (isAttached() && image != null) {
                Intent intent = new Intent(ctx, ImageAnnotation.class);
                intent.putExtra(ImageAnnotation.IMAGE_ID, image.getId());
                ctx.startActivity(intent);
            }
        }
    }

    /**
     * Records a visited page under the current count in both maps, grouping pages by section. With
     * sections X, Y, X for indices 0, 1, 2 the result is X{0, 2} then Y{1}, so X's pages are
     * displayed together.
     */
    private void initializeViews(ProcedurePage start) {
        mQuestionnaireTags.put(count, start);
        boolean sectionAlreadyExists = false;

        for (Map.Entry<String, Map<Integer, ProcedurePage>> section : mQuestionnaireViews.entrySet()) {
            if (section.getKey().equals(start.element.getSection())) {
                section.getValue().put(count, start);
                sectionAlreadyExists = true;
            }
        }
        if (!sectionAlreadyExists) {
            Map<Integer, ProcedurePage> section = new LinkedHashMap<>();
            section.put(count, start);
            mQuestionnaireViews.put(start.element.getSection(), section);
        }
    }

    /**
     * A view can have only one parent, so the page view is detached from any previous container
     * before the caller adds it.
     */
    public View wrapViewWithInterface(ProcedurePage page, boolean shouldHideLine) {
        View v = page.getView();
        ViewGroup parentVg = (ViewGroup) v.getParent();
        if (parentVg != null) {
            parentVg.removeView(v);
        }
        return v;
    }

    /**
     * Returns the page right after the first one identical to begin (reference comparison), or
     * null when pages is null or begin is last or absent. For [A, B, C] and begin B, the scan sets
     * useNext at B and returns C.
     */
    private ProcedurePage nextPage(ProcedurePage[] pages, ProcedurePage begin) {
        if (pages == null) {
            return null;
        }
        for (ProcedurePage page : pages) {
            if (useNext) {
                return page;
            }
            if (page == begin) {
                useNext = true;
            }
        }
        return null;
    }

    /**
     * Resets useNext so each scan starts fresh over all of the procedure's pages.
     */
    private ProcedurePage nextPage(ProcedurePage begin) {
        useNext = false;
        return nextPage(mProcedure.pages, begin);
    }

    /**
     * Must be called before the dialog is created for anything to be shown.
     */
    public void setSubQuestions(ProcedurePage[] pages) {
        subQuestions = pages;
    }

    /**
     * Callbacks from the bottom buttons: onDone after a successful close, onCancel after Cancel.
     */
    public interface OnQuestionnaireDialogListener {
        void onDone();

        void onCancel();
    }

    public void setOnQuestionnaireDialogListener(OnQuestionnaireDialogListener listener) {
        this.listener = listener;
    }
}

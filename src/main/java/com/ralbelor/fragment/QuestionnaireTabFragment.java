/*
 * Shows one tab of a questionnaire inside a parent QuestionnaireFragment. onCreateView reads the
 * tab arguments, takes that tab's ordered ProcedurePage map from the parent and shows either a
 * done bar or a prev/next bar. It then adds each shown element's view to a vertical layout and
 * registers this fragment as that element's answer listener. Button clicks and navigation requests
 * go back to the parent. validate returns the first element that blocks moving on, with an
 * unfinished countdown taking priority. onAnswered moves to the next tab on its own once every
 * visible question is answered and valid.
 */
package com.ralbelor.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ralbelor.R;
import com.ralbelor.fragment.questionnaire.QuestionnaireFragment;
import com.ralbelor.procedure.CountDownElement;
import com.ralbelor.procedure.FormulaElement;
import com.ralbelor.procedure.ITextEntryElement;
import com.ralbelor.procedure.InputElement;
import com.ralbelor.procedure.PageElement;
import com.ralbelor.procedure.ProcedureElement;
import com.ralbelor.procedure.ProcedurePage;

import java.util.LinkedHashMap;
import java.util.Map;

public class QuestionnaireTabFragment extends BaseFragment implements View.OnClickListener, ProcedureElement.OnAnswerListener {
    /**
     * Argument keys written by the factories and read in onCreateView; the subclass factory writes
     * only the first four.
     */
    protected static final String QUESTIONNAIRE_TAB_KEY = "questionnaire_tab_key";
    protected static final String QUESTIONNAIRE_TAB_POSITION = "questionnaire_tab_position";
    protected static final String QUESTIONNAIRE_TAB_SHOW_NAVIGATION = "questionnaire_tab_show_navigation";
    protected static final String QUESTIONNAIRE_TAB_IS_HIDE_SUBMIT_BUTTON = "QUESTIONNAIRE_TAB_IS_HIDE_SUBMIT_BUTTON";
    protected static final String QUESTIONNAIRE_TAB_IS_HIDE_BOTTOM_BUTTONS = "QUESTIONNAIRE_TAB_IS_HIDE_BOTTOM_BUTTONS";
    private ScrollView mScrollView;
    private LinearLayout mLinearLayout;
    /**
     * Question pages for this tab, in insertion order, which sets both display order and
     * validation order; onCreateView replaces this map with the parent's, and the code handles it
     * being null.
     */
    private LinkedHashMap<Integer, ProcedurePage> mQuestionnaires = new LinkedHashMap<>();
    private int mPosition;
    private boolean mShowNavigation;
    private boolean isHideSubmitButton;
    /**
     * Kept from onAttach so the error dialog has a context.
     */
    private Activity mActivity;


    /**
     * The factory stores all five values as arguments, so they survive re-creation of the
     * fragment.
     */
    public static QuestionnaireTabFragment newInstance(String tab, int position, boolean showNavigation, boolean isHideSubmitButton,
                                                       boolean hideBottomControlButtons) {
        QuestionnaireTabFragment fragment = new QuestionnaireTabFragment();
        Bundle bundle = new Bundle();
        bundle.putString(QUESTIONNAIRE_TAB_KEY, tab);
        bundle.putInt(QUESTIONNAIRE_TAB_POSITION, position);
        bundle.putBoolean(QUESTIONNAIRE_TAB_SHOW_NAVIGATION, showNavigation);
        bundle.putBoolean(QUESTIONNAIRE_TAB_IS_HIDE_SUBMIT_BUTTON, isHideSubmitButton);
        bundle.putBoolean(QUESTIONNAIRE_TAB_IS_HIDE_BOTTOM_BUTTONS,
                hideBottomControlButtons);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must have been set by a factory; they are read again on every view creation.
        final Bundle bundle = getArguments();
        final String tab = bundle.getString(QUESTIONNAIRE_TAB_KEY);
        mPosition = bundle.getInt(QUESTIONNAIRE_TAB_POSITION);
        mShowNavigation = bundle.getBoolean(QUESTIONNAIRE_TAB_SHOW_NAVIGATION);
        isHideSubmitButton = bundle.getBoolean(QUESTIONNAIRE_TAB_IS_HIDE_SUBMIT_BUTTON);

        // Without a QuestionnaireFragment parent the map stays empty, and no questions are shown.
        if (getParentFragment() instanceof QuestionnaireFragment) {
            mQuestionnaires = ((QuestionnaireFragment) getParentFragment()).getCurrentQuestionnaireTab(tab);
        }
        final View view = inflater.inflate(getLayoutId(), container, false);
        mScrollView = (ScrollView) view.findViewById(R.id.questionnaire_scroll_view);
        mLinearLayout = (LinearLayout) view.findViewById(R.id.questionnaire_tab_layout);

        // The bottom bar is hidden only if this layout has one, so layouts without it still work.
        if(bundle.getBoolean(QUESTIONNAIRE_TAB_IS_HIDE_BOTTOM_BUTTONS, false)){
            View viewBottomButtons = view.findViewById(R.id.bottom_layout);
            if(viewBottomButtons!= null){
                viewBottomButtons.setVisibility(View.GONE);
            }
        }

        // The done-bar buttons get their listeners even when the nav bar is shown instead.
        final View doneTabLayout = setupControlButton(view);
        final View navTabLayout = view.findViewById(R.id.questionnaire_tab_nav);
        // Without navigation, the done bar is shown and its back button is hidden on the first tab
        // (position 0); with navigation, the prev/next bar is shown, and on the first tab prev is
        // hidden and left unwired.
        if (!mShowNavigation) {
            doneTabLayout.setVisibility(View.VISIBLE);
            navTabLayout.setVisibility(View.GONE);
            if (mPosition == 0) {
                View btnPrev = doneTabLayout.findViewById(R.id.procedure_done_prev);
                btnPrev.setVisibility(View.GONE);
            }
        } else {
            if (mPosition == 0) {
                doneTabLayout.setVisibility(View.GONE);
                navTabLayout.setVisibility(View.VISIBLE);
                final View btnNext = view.findViewById(R.id.procedure_runner_next);
                btnNext.setOnClickListener(this);
                final View btnPrev = navTabLayout.findViewById(R.id.procedure_runner_prev);
                btnPrev.setVisibility(View.GONE);
            } else {
                doneTabLayout.setVisibility(View.GONE);
                navTabLayout.setVisibility(View.VISIBLE);
                final View btnNext = view.findViewById(R.id.procedure_runner_next);
                btnNext.setOnClickListener(this);
                final View btnPrev = view.findViewById(R.id.procedure_runner_prev);
                btnPrev.setOnClickListener(this);
            }
        }
        // Building views and finding the countdown both need the parent's pages; a null map leaves
        // the tab empty.
        if (mQuestionnaires != null) {
            initQuestionViews();
            findCountDownElement();
        }

        // Touching the question area hides the keyboard; returning false lets the touch continue
        // to its normal handling.
        mLinearLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);
                return false;
            }
        });

        return view;
    }

    /**
     * Wires discard, draft and back on the done bar, and shows the upload button with a listener
     * unless the submit button is to be hidden; returns the done bar so onCreateView can toggle
     * its visibility.
     */
    protected View setupControlButton(View view) {
        final View doneTabLayout = view.findViewById(R.id.questionnaire_tab_done);
        final View btnDiscard = view.findViewById(R.id.procedure_done_discard);
        btnDiscard.setOnClickListener(this);
        final View btnDone = view.findViewById(R.id.procedure_done_draft);
        btnDone.setOnClickListener(this);
        final View btnPrev = view.findViewById(R.id.procedure_done_prev);
        btnPrev.setOnClickListener(this);

        if (isHideSubmitButton) {
            View btnUpload = view.findViewById(R.id.procedure_done_upload);
            btnUpload.setVisibility(View.GONE);
        } else {
            View btnUpload = view.findViewById(R.id.procedure_done_upload);
            btnUpload.setVisibility(View.VISIBLE);
            btnUpload.setOnClickListener(this);
        }
        return doneTabLayout;
    }

    /**
     * Subclasses may return another layout, which needs the same view ids used in onCreateView and
     * setupControlButton.
     */
    protected int getLayoutId() {
        return R.layout.fragment_questionnaire_tab;
    }

    /**
     * Returns the element that blocks moving on, or null when nothing does. A countdown that is
     * not finished wins over any other problem. Otherwise hidden elements are skipped, and the
     * first element failing its own validate is returned, in map order. For example, pages A
     * (valid), B (hidden, invalid) and C (invalid) return C.
     */
    public ProcedureElement validate() {
        if (mQuestionnaires == null) {
            return null;
        }
        if (countDownElement != null && !countDownElement.isCountDownFinished()) {
            return countDownElement;
        }
        for (Map.Entry<Integer, ProcedurePage> entry : mQuestionnaires.entrySet()) {
            ProcedurePage procedurePage = entry.getValue();
            if (procedurePage.element.isHidden()) {
                continue;
            }
            boolean isValidated = procedurePage.element.validate();
            if (!isValidated) {
                return procedurePage.element;
            }
        }

        return null;
    }

    /**
     * This tab's countdown, set by findCountDownElement; null when the tab has none.
     */
    protected CountDownElement countDownElement = null;

    /**
     * Picks the first element whose type is "countdown" in any letter case and casts it, so such
     * an element must be a CountDownElement; later countdowns are ignored.
     */
    private void findCountDownElement() {
        if (mQuestionnaires == null) {
            return;
        }
        for (Map.Entry<Integer, ProcedurePage> entry : mQuestionnaires.entrySet()) {
            ProcedurePage procedurePage = entry.getValue();
            if (procedurePage.element.getType().equalsIgnoreCase("countdown")) {
                countDownElement = (CountDownElement) procedurePage.element;
                break;
            }
        }
    }

    /**
     * True only after findCountDownElement has found one, so only after onCreateView has run with
     * a non-null map.
     */
    public boolean isHaveCountDownQuestion() {
        return countDownElement != null;
    }

    /**
     * Does nothing when the tab has no countdown; the same holds for cancelCountDown.
     */
    public void startCountDown() {
        if (countDownElement != null) {
            countDownElement.startCounter();
        }
    }

    public void cancelCountDown() {
        if (countDownElement != null) {
            countDownElement.cancelCounter();
        }
    }

    /**
     * Adds one view per shown element to the layout, in map order, skipping page elements, hidden
     * ones and those flagged removeInProfile.
     */
    private void initQuestionViews() {
        ProcedureElement prevElement = null;
        for (Map.Entry<Integer, ProcedurePage> entry : mQuestionnaires.entrySet()) {
            ProcedurePage procedurePage = entry.getValue();
            if (procedurePage.element instanceof PageElement
                    || procedurePage.element.isHidden()
                    || procedurePage.element.removeInProfile) {
                continue;
            }

            View view = procedurePage.getView();
            // A page's view may still sit in a layout from an earlier view creation, and a view
            // can have only one parent, so it is detached before being added.
            ViewGroup tmp = (ViewGroup) view.getParent();
            if (tmp != null) {
                tmp.removeView(view);
            }

            // When a non-input follows a single-line input, that input gets the Done IME action.
            // For example, with name, age and then a checkbox, age's keyboard shows Done instead
            // of moving on.
            if (!(procedurePage.element instanceof InputElement) && (prevElement instanceof InputElement)) {
                InputElement inputElement = (InputElement) prevElement;
                if (!inputElement.isMultipleLine()) {
                    inputElement.setDoneImeOption();
                }
            }
            // prevElement tracks only elements that were actually added, so skipped elements do
            // not break a run of inputs.
            prevElement = procedurePage.element;
            // Padding values are in pixels.
            view.setPadding(24, 20, 24, 20);
            mLinearLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Every answer triggers onAnswered, which may advance the tab.
            procedurePage.element.setOnAnswerListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the listed ids act; clicks on any other view are ignored.
        switch (v.getId()) {
            case R.id.procedure_done_discard:
            case R.id.procedure_done_draft:
            // Discard, draft and upload are handled by the parent's own click handler.
            case R.id.procedure_done_upload:
                if (getParentFragment() instanceof QuestionnaireFragment) {
                    ((QuestionnaireFragment) getParentFragment()).onClick(v);
                }
                break;
            case R.id.procedure_done_prev:
            case R.id.procedure_runner_prev:
                // Both back buttons ask the parent for the previous position.
                if (getParentFragment() instanceof QuestionnaireFragment) {
                    ((QuestionnaireFragment) getParentFragment()).onNavClick(mPosition - 1);
                }
                break;
            case R.id.procedure_runner_next:
                this.onNextClick(true);
                break;
        }
    }

    /**
     * Asks the parent for the next position and returns true when validation is skipped or finds
     * nothing; otherwise it shows the error and returns false. It returns true even when the
     * parent is not a QuestionnaireFragment and nothing moves.
     */
    public boolean onNextClick(boolean isNeedValidate) {
        ProcedureElement errorElement = null;
        if (isNeedValidate) {
            errorElement = this.validate();
        }

        if (errorElement == null) {
            if (getParentFragment() instanceof QuestionnaireFragment) {
                ((QuestionnaireFragment) getParentFragment()).onNavClick(mPosition + 1);
            }
            return true;
        }

        showNotifyRequiredAnswer(errorElement);
        return false;
    }

    /**
     * Countdowns get no message. A text entry with a range message shows that message as the
     * field's error and scrolls to the field; any other element gets a dialog whose Ok button
     * scrolls to it. Scrolling is posted to the current thread's looper so it runs after the
     * current work, using the element's top within its parent as the offset.
     */
    public void showNotifyRequiredAnswer(final ProcedureElement element) {
        if (element instanceof CountDownElement) {
            return;
        }

        if (element instanceof ITextEntryElement) {
            ITextEntryElement textEntryElement = (ITextEntryElement) element;
            String rangeValidatedMessage = textEntryElement.validateRange();
            if (rangeValidatedMessage != null) {
                final View elementView = element.getView();
                textEntryElement.getEditText().setError(rangeValidatedMessage);
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        int top = elementView.getTop();
                        mScrollView.smoothScrollTo(0, top);
                    }
                });
                return;
            }
        }
        new AlertDialog.Builder(mActivity)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final View elementView = element.getView();
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                int top = elementView.getTop();
                                mScrollView.smoothScrollTo(0, top);
                            }
                        });
                    }
                }).setMessage(element.getErrorMessage()).create().show();
    }

    /**
     * Returns at the first visible, non-formula element that is unanswered or fails validate; when
     * none does, it moves on without validating again, and the countdown is not checked here. For
     * example, with questions A and B visible, answering A alone stops at B, and then answering B
     * moves to mPosition + 1.
     */
    @Override
    public void onAnswered() {
        if (mQuestionnaires == null) {
            return;
        }

        for (Map.Entry<Integer, ProcedurePage> entry : mQuestionnaires.entrySet()) {
            ProcedurePage procedurePage = entry.getValue();
            // ignore FormulaElement
            if (procedurePage.element.isHidden() || procedurePage.element instanceof FormulaElement) {
                continue;
            }
            if (!procedurePage.element.isAnswered()) {
                return;
            } else if (!procedurePage.element.validate()) {
                return;
            }
        }
        this.onNextClick(false);
    }
}

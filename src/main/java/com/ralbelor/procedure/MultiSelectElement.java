/*
 * Presents a multiple-choice question as a column of check boxes built from the JSON "options"
 * array, with optional tooltip icons and HTML or plain text under each choice. It keeps the
 * answers array in step with the checked boxes. A choice whose text is "none" is exclusive: it
 * clears the other boxes and is cleared by them. Answers can also arrive through populateAnswer
 * (semicolon-separated texts) and populatePriorAnswer (a JSON array of ids); these apply only
 * before user input and refresh the boxes through updateView while change handling is suppressed.
 * Checking a choice with branching sub-questions opens a dialog, and afterwards the sub-question
 * answers appear in a nested layout under that choice.
 */
package com.ralbelor.procedure;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.activity.QuestionnaireDialogFragment;
import com.ralbelor.model.Answer;
import com.ralbelor.model.HtmlChoice;
import com.ralbelor.model.Procedure;
import com.ralbelor.util.ContextUtil;
import com.ralbelor.view.OfflineWebView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public class MultiSelectElement extends ProcedureElement implements CompoundButton.OnCheckedChangeListener {
    /**
     * This array is index-aligned with cblist, and onCheckedChanged relies on that when it builds
     * answers from the checked boxes.
     */
    private HtmlChoice[] choices;
    private CheckBox[] cblist;
    /**
     * Holds the box whose choice text equals "none" ignoring case, or null when no choice matches;
     * if several match, the last one wins.
     */
    private CheckBox nota;
    /**
     * Collects the rich-text web views as they are built for choices.
     */
    private List<OfflineWebView> mOfflineWebviews = new ArrayList<OfflineWebView>();
    /**
     * For each choice this holds, in order, its check box, its optional HTML view and any inserted
     * sub-question answer layout.
     */
    private LinearLayout checkboxContainer;
    private ProcedurePage mCurrentPage;

    //HashMap save answer's sub_questions <choiceId, LinearLayout contain the answer's sub_questions>
    private HashMap<Integer, LinearLayout> mapAnswerSubQuestions;

    /**
     * True while updateView changes boxes in code, so onCheckedChanged neither marks user input
     * nor rebuilds answers during that pass.
     */
    private boolean isIgnoreCheckedChanged;

    public MultiSelectElement(Context context, Procedure procedure, JSONObject jsonObject, ProcedurePage page)
            throws JSONException {


        super(context, procedure, jsonObject);

        // getJSONArray throws JSONException when "options" is missing. Each option needs an "id",
        // while html, text, tooltips and languages are optional.
        JSONArray options = jsonObject.getJSONArray("options");
        int count = options.length();
        choices = new HtmlChoice[count];

        for (int i = 0; i < count; i++) {
            JSONObject rawChoice = options.getJSONObject(i);
            int choiceId = rawChoice.getInt("id");
            String choiceHtml = "";
            // A JSON null html stays an empty string, so no HTML view is created for that choice.
            if (!rawChoice.isNull("html"))
                choiceHtml = rawChoice.getString("html");
            choices[i] = new HtmlChoice(choiceId,
                    choiceHtml,
                    rawChoice.optString("text"),
                    rawChoice.optString("tooltips"),
                    rawChoice.optJSONArray("languages"));
        }

        // Guarantees a non-null answers array, because isAnswered and updateView iterate it
        // directly.
        if (answers == null)
            answers = new Answer[0];
        mCurrentPage = page;
    }

    @Override
    protected View createView() {
        checkboxContainer = new LinearLayout(mContext);
        // cblist is rebuilt on every createView call, so it always refers to the boxes of the
        // latest view.
        cblist = new CheckBox[choices.length];

        for (int i = 0; i < choices.length; i++) {
            CheckBox checkBox = new CheckBox(mContext);
            cblist[i] = checkBox;

            checkBox.setGravity(Gravity.TOP);
            // Only the top padding is replaced, with 6 px; the other sides keep the box's
            // defaults.
            checkBox.setPadding(
                    checkBox.getPaddingLeft(),
                    6,
                    checkBox.getPaddingRight(), checkBox.getPaddingBottom());
            checkBox.setText(choices[i].getTranslatedText());
            checkBox.setOnCheckedChangeListener(this);
            checkBox.setTag(choices[i]);
            checkBox.setEnabled(!viewOnly);
            setTextSize(checkBox);

            if (!TextUtils.isEmpty(choices[i].getTooltips())) {
                checkBox.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_tooltips, 0);
                checkBox.setCompoundDrawablePadding(20);
                // A touch that ends on the right-hand tooltip icon shows the tooltip HTML in a
                // dialog and is consumed. Any other touch returns false, so the box toggles
                // normally.
                checkBox.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {

                            CompoundButton cb = (CompoundButton) v;

                            // Index 2 is the right drawable set above. A release within the icon's
                            // width from the right edge hits it, e.g. width 600 and icon 48 means
                            // x >= 552.
                            if (event.getX() >= (cb.getWidth() - cb.getCompoundDrawables()[2].getBounds().width())) {
                                String tooltips = ((HtmlChoice) cb.getTag()).getTooltips();
                                ContextUtil.showWebviewDialog(tooltips, mContext);
                                return true;
                            }
                        }
                        return false;
                    }
                });
            }

            // getText is the untranslated choice text, so the exclusive option is found whatever
            // language is displayed.
            if (choices[i].getText().equalsIgnoreCase("none"))
                nota = checkBox;
            checkboxContainer.addView(checkBox);

            CharSequence choiceHTML = choices[i].getHtml();
            if (!TextUtils.isEmpty(choiceHTML)) {
                // Rich-text HTML goes into an offline web view; other HTML goes into a TextView
                // indented under the box.
                if (choices[i].isRichText()) {
                    String fixedHTML = choiceHTML.toString();
                    OfflineWebView webview = new OfflineWebView(mContext);
                    webview.setFullUrl(fixedHTML);
                    webview.loadDataWithBaseURL(null, fixedHTML, "text/html", "utf-8", null);
                    webview.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    webview.setHorizontalScrollBarEnabled(false);
                    checkboxContainer.addView(webview);
                    mOfflineWebviews.add(webview);
                } else {
                    TextView textView = new TextView(mContext);
                    textView.setPadding(18, 0, 0, 32);
                    setTextSize(textView);
                    textView.setText(choiceHTML);
                    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
                    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-1, -2);
                    checkboxContainer.addView(textView, textParams);
                }
            }

        }

        checkboxContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        checkboxContainer.setLayoutParams(checkBoxParams);

        return (encapsulateQuestion(checkboxContainer));
    }

    @Override
    public View getView() {
        View view = super.getView();
        // Making the element's view focusable in touch mode lets it take focus, which
        // showDialogSubQuestions requests before opening its dialog.
        if (view != null) {
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
        }

        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        //uncheck nota if regular answers are checked
        //uncheck regular answers if nota is checked.

        if (isIgnoreCheckedChanged)
            return;

        // Marks the element as user-edited, which stops later populateAnswer and
        // populatePriorAnswer calls from replacing the answers.
        isUserInput = true;

        //if unchecked, then remove sub_questions (sub_questions created 'Branching logic")
        if (!buttonView.isChecked()) {
            // Unchecking detaches the nested answers layout but leaves it in the map, so
            // showAnswersOfSubQuestions can reuse it when the choice is checked again.
            LinearLayout linearLayoutSubQuestion = getAnswerSubQuestions(((HtmlChoice) buttonView.getTag()).getId());
            if (linearLayoutSubQuestion != null) {
                ViewGroup parent = (ViewGroup) linearLayoutSubQuestion.getParent();
                if (parent != null)
                    parent.removeView(linearLayoutSubQuestion);
            }
        }

        if (isChecked) {
            // Each setChecked call below re-enters this method, and those nested calls rebuild
            // answers as well. This outer call then rebuilds them once more from the final state.
            if (buttonView == nota) {
                for (CheckBox otherChoice : cblist) {
                    if (otherChoice != nota) {
                        otherChoice.setChecked(false);
                    }
                }
            } else {
                if (nota != null)
                    nota.setChecked(false);
            }
        }

        List<Answer> answerList = new ArrayList<Answer>();
        // Records whether "none" is among the checked boxes.
        boolean emptySet = false;
        for (int i = 0; i < cblist.length; i++) {
            if (cblist[i].isChecked()) {

                if (cblist[i] == nota) {
                    emptySet = true;
                }

                answerList.add(new Answer(choices[i].getId(), choices[i].getText(),
                        procedureManager));
            }
        }
        // Each checked choice becomes an answer holding its id and untranslated text, in display
        // order; with no boxes checked the array is empty.
        answers = answerList.toArray(new Answer[answerList.size()]);
        if (answers.length != 0 && !emptySet && nota != null)
            nota.setChecked(false);

        // Formulas are recalculated on every change, including the nested changes caused by the
        // exclusive "none" logic.
        procedureManager.calculateFormula();

        //Branching Logic Button
        if (!mCurrentPage.branchings.isEmpty()
                && buttonView.getTag() != null
                && isChecked) {

            // Only checking a box, never unchecking one, reaches this point. The dialog opens only
            // when the page maps this choice id to sub-question pages.
            int choiceId = ((HtmlChoice) buttonView.getTag()).getId();

            ProcedurePage[] subQuestions = mCurrentPage.branchings.get(choiceId);

            if (subQuestions != null) {
                showDialogSubQuestions(choiceId);
            }
        }
    }

    @Override
    public void updateView() {
        // The flag keeps the setChecked calls below from re-entering onCheckedChanged and
        // rebuilding answers from a half-updated set of boxes.
        isIgnoreCheckedChanged = true;
        // Matches on the untranslated choice text. Boxes are only ever checked here; they are
        // cleared only when there are no answers.
        if (answers.length == 0) {
            for (CheckBox cb : cblist)
                cb.setChecked(false);
        } else {
            for (Answer answer : answers) {
                for (CheckBox cb : cblist) {
                    // Matching is by text, so two choices that share a text would both be checked
                    // for one answer.
                    if (((HtmlChoice) cb.getTag()).getText().equals(answer.getAnswer()))
                        cb.setChecked(true);
                }
            }
        }
        isIgnoreCheckedChanged = false;
    }

    @Override
    public void populateAnswer(String a) {
        // The literal "null" clears the answers, but only before user input. The boxes are
        // refreshed only while the element's view is active.
        if ("null".equalsIgnoreCase(a) && !isUserInput) {
            answers = new Answer[0];
            if (isViewActive())
                updateView();
            return;
        }

        // For choices "Red" and "Blue", the value "Red; Blue ;Green" adds Red and Blue after
        // trimming and ignores the unknown "Green". Existing answers are kept, and texts already
        // present are skipped.
        if (!isUserInput && a != null) {
            //Adds the choices whose texts are listed in the ';'-separated value
            List<Answer> ans = new ArrayList<Answer>();
            if (answers != null) ans.addAll(Arrays.asList(answers));

            String[] parts = a.split(";");
            for (String part : parts) {
                String answ = part.trim();
                for (int j = 0; j < choices.length; j++) {
                    if (choices[j].getText().equals(answ)) {
                        boolean add = true;
                        for (Answer an : ans) {
                            if (answ.equals(an.getAnswer())) {
                                add = false;
                                break;
                            }
                        }
                        if (add)
                            ans.add(new Answer(choices[j].getId(), answ, procedureManager));
                        // Stops at the first choice with a matching text, so each part yields at
                        // most one answer.
                        break;
                    }
                }
            }
            answers = ans.toArray(new Answer[ans.size()]);
            if (isViewActive())
                updateView();
        }
    }

    @Override
    public boolean populatePriorAnswer(JsonElement a) {
        // Prior answers apply only when the user has not touched the element and it has no answers
        // yet. Input that is not a JSON array returns false and leaves the answers unchanged.
        if (!isUserInput && (answers == null || answers.length <= 0)) {
            if (!a.isJsonArray()) return false;

            List<Answer> ans = new ArrayList<Answer>();
            if (answers != null)
                ans.addAll(Arrays.asList(answers));

            JsonArray parts = a.getAsJsonArray();
            for (int i = 0; i < parts.size(); i++) {
                for (int j = 0; j < choices.length; j++) {
                    // Each entry is read as a choice id, e.g. [3, 7] selects the choices with ids
                    // 3 and 7. Ids that match no choice are ignored, and a non-numeric entry makes
                    // getAsInt throw.
                    if (choices[j].getId() == parts.get(i).getAsInt()) {
                        String answer = choices[j].getText();

                        boolean add = true;
                        for (Answer an : ans) {
                            if (answer.equals(an.getAnswer())) {
                                add = false;
                                break;
                            }
                        }
                        if (add)
                            ans.add(new Answer(choices[j].getId(), answer, procedureManager));
                        break;
                    }
                }
            }
            answers = ans.toArray(new Answer[ans.size()]);
            if (isViewActive()) {
                updateView();
            }
            // Returns true whenever the prior answer was applied, even if no id matched a choice.
            return true;
        }

        return false;
    }

    @Override
    public boolean isAnswered() {
        // The question counts as answered when any answer has non-empty text; an empty answers
        // array yields false.
        for (Answer ans : answers) {
            if (!ans.getAnswer().isEmpty())
                return true;
        }

        return false;
    }

    private void showDialogSubQuestions(final int choiceId) {
        // The currently focused view, such as a text field, loses focus and this element requests
        // it before the dialog opens.
        if (mContext instanceof Activity) {
            View focusedView = ((Activity) mContext).getCurrentFocus();
            if (focusedView != null) {
                focusedView.clearFocus();
            }
        }
        requestFocus();

        // The dialog receives the questionnaire id, this page's element id and the sub-question
        // pages mapped to the chosen id.
        final QuestionnaireDialogFragment dialog = QuestionnaireDialogFragment.newInstance(
                procedureManager.getQuestionnaireId(),
                mCurrentPage.element.id);
        dialog.setSubQuestions(mCurrentPage.branchings.get(choiceId));
        dialog.show(procedureManager.getDialogFragmentManager(), "dialog");
        dialog.setOnQuestionnaireDialogListener(new QuestionnaireDialogFragment.OnQuestionnaireDialogListener() {
            @Override
            public void onCancel() {
                // Cancelling unchecks the triggering choice. Through onCheckedChanged, that
                // rebuilds the answers and detaches the choice's shown sub-question answers.
                for (CheckBox cb : cblist) {
                    if (Integer.valueOf(((HtmlChoice) cb.getTag()).getId()) == choiceId) {
                        cb.setChecked(false);
                    }
                }
            }

            @Override
            public void onDone() {
                try {
                    // Both branches show the answers in the same way. Exceptions thrown while
                    // building the answer views are printed, not propagated.
                    if (mCurrentPage.parentProcedure == null) {
                        showAnswersOfSubQuestions(choiceId);
                    } else {
                        showAnswersOfSubQuestions(choiceId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showAnswersOfSubQuestions(int choiceId) {
        ProcedurePage[] subQuestions = mCurrentPage.branchings.get(choiceId);

        if (subQuestions != null) {
            LinearLayout linearLayoutSubQuestion = getAnswerSubQuestions(choiceId);

            // A new layout is indented 60 px with dividers between answers. An existing one is
            // detached and emptied, so it can be rebuilt and reinserted.
            if (linearLayoutSubQuestion == null) {
                linearLayoutSubQuestion = new LinearLayout(mContext);
                linearLayoutSubQuestion.setOrientation(LinearLayout.VERTICAL);
                linearLayoutSubQuestion.setDividerDrawable(mContext.getResources().getDrawable(R.drawable.divider_question));
                linearLayoutSubQuestion.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
                linearLayoutSubQuestion.setPadding(60, 0, 0, 10);
            } else {
                ViewGroup parent = (ViewGroup) linearLayoutSubQuestion.getParent();
                if (parent != null)
                    parent.removeView(linearLayoutSubQuestion);
                linearLayoutSubQuestion.removeAllViews();
            }

            //Tag for LinearLayout save answer's sub_questions, use to retrieve later
            linearLayoutSubQuestion.setTag(choiceId);

            //sub_questions is ProcedurePage
            for (ProcedurePage subQuestion : subQuestions) {
                // Answer views are built only for visible sub-questions that collect input.
                if (!subQuestion.element.isHidden()) {
                    if (subQuestion.element.isInputQuestion()) {
                        View view = subQuestion.element.buildAnswerView();
                        linearLayoutSubQuestion.addView(view, new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                    }
                }
            }

            //Add answer view to parent
            for (int i = 0; i < checkboxContainer.getChildCount(); i++) {
                View v = checkboxContainer.getChildAt(i);
                if (v instanceof CheckBox &&
                        ((HtmlChoice) v.getTag()). getId() == choiceId) {

                    // The layout goes right after the box, or one slot further when the next child
                    // is the choice's HTML view. For example, a box at index 4 with its HTML view
                    // at 5 gives index 6.
                    int index = i + 1;

                    //If the choice has an html view, add the sub-question answers after it
                    if (index < checkboxContainer.getChildCount()
                            && !(checkboxContainer.getChildAt(index) instanceof CheckBox)) {
                        index++;
                    }
                    checkboxContainer.addView(linearLayoutSubQuestion, index, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    // Stored under the choice id so that unchecking can detach it and a later
                    // dialog can reuse it.
                    putAnswerSubQuestions(choiceId, linearLayoutSubQuestion);
                    break;
                }
            }
        }
    }

    private void putAnswerSubQuestions(int key, LinearLayout linearLayoutSubQuestion) {
        if (mapAnswerSubQuestions == null) {
            mapAnswerSubQuestions = new HashMap<>();
        }
        mapAnswerSubQuestions.put(key, linearLayoutSubQuestion);
    }

    private LinearLayout getAnswerSubQuestions(int key) {
        if (mapAnswerSubQuestions != null) {
            return mapAnswerSubQuestions.get(key);
        } else {
            return null;
        }
    }

    @Override
    public boolean isInputQuestion() {
        // Marks this element as collecting input; showAnswersOfSubQuestions applies the same check
        // to decide which sub-questions get answer views.
        return true;
    }

    @Override
    protected int getLayoutOrientation() {
        // Vertical layout, matching the vertical column of choices.
        return LinearLayout.VERTICAL;
    }
}

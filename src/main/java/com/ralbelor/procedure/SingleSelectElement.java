/*
 * Shows one single-choice question, built from a JSON "options" array, either as a radio group or
 * as a dropdown spinner, and also serves yes/no questions. A user pick builds an Answer, reruns
 * procedureManager.calculateFormula(), and opens a QuestionnaireDialogFragment when the current
 * page has branching sub-questions for that choice id; after the dialog, the sub-question answers
 * appear inline under the chosen option. isIgnoreCheckedChanged keeps updateView's own selection
 * changes from being handled as user picks. pendingShowSubAnswers carries a choice id from
 * populateAnswer or populatePriorAnswer to the next updateView. rblist and choices share indexes,
 * while spinner positions are shifted by one for a placeholder row.
 */
package com.ralbelor.procedure;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.activity.QuestionnaireDialogFragment;
import com.ralbelor.model.Answer;
import com.ralbelor.model.HtmlChoice;
import com.ralbelor.model.Procedure;
import com.ralbelor.util.ContextUtil;
import com.ralbelor.view.OfflineWebView;
import com.ralbelor.view.ReselectSpinner;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleSelectElement extends ProcedureElement implements RadioGroup.OnCheckedChangeListener, AdapterView.OnItemSelectedListener, View.OnTouchListener {

    /**
     * Kept in JSON order; rblist[i] is the button for choices[i], and spinner position i + 1 is
     * choices[i].
     */
    protected HtmlChoice[] choices;
    private RadioGroup radioGroup;
    private boolean isDropDown;
    private LinearLayout answerSubQuestions;
    /**
     * True only inside updateView, so its programmatic setChecked and setSelection calls neither
     * create answers nor open dialogs.
     */
    private boolean isIgnoreCheckedChanged;
    /**
     * The constructor always sets 0, so createRadioView lays the buttons out vertically.
     */
    private int wrapOption;
    private ReselectSpinner mSpinner;
    private CustomAdapter mSpinnerAdapter;
    private RadioButton[] rblist;
    /**
     * Collects the web views of rich-text options and of each inflated dropdown row so
     * releaseWebViews can destroy them together.
     */
    private List<OfflineWebView> mOfflineWebviews = new ArrayList<>();
    /**
     * -1 means nothing is pending; updateView only acts on values above 0.
     */
    private int pendingShowSubAnswers = -1;
    /**
     * Lets the first updateView show sub-answers for an answer that was already stored.
     */
    private boolean isFirstTime = true;
    private ProcedurePage mCurrentPage;

    /**
     * A null or absent "html" becomes an empty string, while a missing "id" or "text" makes getInt
     * or getString throw JSONException, so construction fails.
     */
    public SingleSelectElement(Context context, Procedure mProcedure, JSONObject jsonObject, ProcedurePage pageWrapper) throws JSONException {
        super(context, mProcedure, jsonObject);
        JSONArray array = jsonObject.getJSONArray("options");
        choices = new HtmlChoice[array.length()];
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            String html = "";
            if (!object.isNull("html")) {
                html = object.getString("html");
            }
            HtmlChoice htmlChoice = new HtmlChoice(object.getInt("id"), html, object.getString("text"),
                    object.optString("tooltips"), object.optJSONArray("languages"));
            choices[i] = htmlChoice;
        }
        // Layout settings
        isDropDown = jsonObject.optInt("dropdown_list") == 1;
        // Only 1 would give a horizontal radio group.
        wrapOption = 0;
        mCurrentPage = pageWrapper;
    }

    /*
     * Boolean question quacks the same as single select
     */
    public static SingleSelectElement booleanElementFromJSON(Context context, Procedure procedure, JSONObject jsonObject,
                                                             ProcedurePage pageWrapper) throws JSONException {
        // Runs only when "options" is absent. After the two accumulate calls, "options" is a
        // two-element array holding the choices Yes (id 1) and No (id 2).
        if (!jsonObject.has("options")) {
            jsonObject.accumulate("options", new JSONObject().put("id", 1).put("text", "Yes"));
            jsonObject.accumulate("options", new JSONObject().put("id", 2).put("text", "No"));
        }

        return new SingleSelectElement(context, procedure, jsonObject, pageWrapper);
    }

    /**
     * The stored flag decides between the two editors; both results go through
     * encapsulateQuestion.
     */
    @Override
    protected View createView() {
        View editView;

        if (isDropDown) {
            editView = createDropDownView(this.mContext);
        } else {
            editView = createRadioView(this.mContext);
        }
        return encapsulateQuestion(editView);
    }

    @Override
    public View getView() {
        // Marks the view focusable, also in touch mode, whenever it exists.
        View view = super.getView();
        if (view != null) {
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
        }
        return view;
    }

    /**
     * Group children are not one per choice: a rich-text option adds a web view wrapper after its
     * button and a plain html option adds a label, so later code finds buttons through rblist or
     * by tag.
     */
    private View createRadioView(Context context) {
        radioGroup = new RadioGroup(context);
        radioGroup.setOrientation(wrapOption == 1 ? RadioGroup.HORIZONTAL : RadioGroup.VERTICAL);
        rblist = new RadioButton[choices.length];
        for (int i = 0; i < choices.length; i++) {
            RadioButton button = new RadioButton(context);
            rblist[i] = button;
            button.setGravity(Gravity.TOP);
            // Sets a 6 px top padding and keeps the other sides.
            button.setPadding(button.getPaddingLeft(), 6, button.getPaddingRight(), button.getPaddingBottom());
            button.setText(choices[i].getTranslatedText());
            // A view holds one touch listener, so for options with tooltips the listener set below
            // replaces this one.
            button.setOnTouchListener(this);
            // The tag holds the choice id as an Integer; the tooltip listener and
            // showAnswersOfSubQuestions read it back with an int cast.
            button.setTag(choices[i].getId());
            button.setEnabled(!viewOnly);
            setTextSize(button);

            // show tooltips
            if (!TextUtils.isEmpty(choices[i].getTooltips())) {
                button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_tooltips, 0);
                button.setCompoundDrawablePadding(20);
                button.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // getCompoundDrawables returns left, top, right, bottom, so index 2 is
                            // the tooltip icon set above.
                            Drawable drawableRight = ((CompoundButton) v).getCompoundDrawables()[2];
                            // Counts the tap as on the icon when it lands within the icon's width
                            // of the right edge; with a 400 px button and a 48 px icon, x of 352
                            // or more opens the tooltip.
                            if (event.getX() >= (v.getWidth() - drawableRight.getBounds().width())) {
                                int tag = (int) ((CompoundButton) v).getTag();
                                HtmlChoice htmlChoice = null;
                                for (HtmlChoice choice : choices) {
                                    if (choice.getId() == tag) {
                                        htmlChoice = choice;
                                        break;
                                    }
                                }
                                if (htmlChoice != null) {
                                    ContextUtil.showWebviewDialog(htmlChoice.getTooltips(), mContext);
                                }
                                // Consuming the up event keeps a tap on the icon from checking the
                                // button.
                                return true;
                            }
                        }
                        // Other touches fall through to normal radio handling.
                        return false;
                    }
                });
            }

            radioGroup.addView(button);

            CharSequence html = choices[i].getHtml();
            if (!TextUtils.isEmpty(html)) {
                // Rich text gets a web view and plain html gets a TextView.
                if (choices[i].isRichText()) {
                    String fullHtml = html.toString();
                    LinearLayout layout = new LinearLayout(context);
                    OfflineWebView webView = new OfflineWebView(context);
                    webView.setFullUrl(fullHtml);
                    webView.loadDataWithBaseURL(null, fullHtml, "text/html", "utf-8", null);
                    webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    webView.setHorizontalScrollBarEnabled(false);
                    // The 50 px left padding indents the content under its button.
                    webView.setPadding(50, 0, 0, 0);
                    layout.addView(webView);
                    layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    radioGroup.addView(layout);
                    mOfflineWebviews.add(webView);
                } else {
                    TextView label = new TextView(context);
                    label.setPadding(18, 0, 0, 32);
                    setTextSize(label);
                    label.setText(html);
                    radioGroup.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            }
        }
        // The listener is set only after every button has been added.
        radioGroup.setOnCheckedChangeListener(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        radioGroup.setLayoutParams(lp);
        return radioGroup;
    }

    private View createDropDownView(Context context) {
        mSpinner = new ReselectSpinner(context);

        // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before the
        // placeholder is inserted at index 0.
        List<HtmlChoice> list = new ArrayList<>(Arrays.asList(choices));
        // The placeholder has id -1 and empty html; onItemSelected treats id -1 as no answer.
        list.add(0, new HtmlChoice(-1, "", context.getString(R.string.choose_option), null));
        mSpinnerAdapter = new CustomAdapter(context, list);
        mSpinner.setAdapter(mSpinnerAdapter);
        // Registered through ReselectSpinner's own setter, not setOnItemSelectedListener.
        mSpinner.setOnItemSelectedEvenIfUnchangedListener(this);
        mSpinner.setEnabled(!viewOnly);
        return mSpinner;
    }

    /**
     * Ignores checkedId and scans rblist for the checked button, whose index maps directly into
     * choices; when no button is checked, as after clearCheck, the loop changes nothing.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (isIgnoreCheckedChanged) {
            return;
        }

        isUserInput = true;
        for (int i = 0; i < rblist.length; i++) {
            RadioButton rb = rblist[i];
            if (rb.isChecked()) {
                answer = new Answer(choices[i].getId(), choices[i].getText(), procedureManager);
                procedureManager.calculateFormula();
                if (answerSubQuestions != null) {
                    // Removes sub-answers on screen only when they belong to a different choice
                    // than the one now checked.
                    if ((Integer) answerSubQuestions.getTag() != choices[i].getId() && answerSubQuestions.getParent() != null) {
                        removeAnswerSubQuestions();
                    }
                }

                // branchings is keyed by choice id; when sub-questions exist, onAnswerChanged
                // waits for the dialog's onDone instead of running here.
                if (!mCurrentPage.branchings.isEmpty() && mCurrentPage.branchings.get(choices[i].getId()) != null) {
                    showDialogSubQuestions(choices[i].getId());
                } else {
                    onAnswerChanged();
                }

                break;
            }
        }
    }

    /**
     * The position indexes the adapter list, whose placeholder at 0 has id -1, so picking it
     * leaves an empty Answer.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (isIgnoreCheckedChanged) {
            return;
        }

        isUserInput = true;
        HtmlChoice choice = mSpinnerAdapter.getData().get(position);

        if (choice.getId() == -1) {
            answer = new Answer(procedureManager);
        } else {
            answer = new Answer(choice.getId(), choice.getText(), procedureManager);
        }

        procedureManager.calculateFormula();

        // Unlike the radio path, any sub-answers on screen are removed whatever the new choice is.
        removeAnswerSubQuestions();

        if (!mCurrentPage.branchings.isEmpty() && mCurrentPage.branchings.get(choice.getId()) != null) {
            showDialogSubQuestions(choice.getId());
        } else {
            onAnswerChanged();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Matches the stored answer by text, not id; in the dropdown the match at index i selects
     * position i + 1 because of the placeholder.
     */
    @Override
    public void updateView() {
        try {
            isIgnoreCheckedChanged = true;
            if (isDropDown) {
                for (int i = 0; i < choices.length; i++) {
                    if (answer.getAnswer().equals(choices[i].getText())) {
                        mSpinner.setSelection(i + 1);
                    }
                }
            } else {
                for (int i = 0; i < rblist.length; i++) {
                    RadioButton rb = rblist[i];
                    boolean isCheck = choices[i].getText().equals(answer.getAnswer());
                    rb.setChecked(isCheck);

                    // Only on the first call are sub-answers shown for the checked choice, using
                    // the stored answer's id.
                    if (isFirstTime && isCheck) {
                        showAnswersOfSubQuestions(answer.getId());
                    }
                }
            }
            isIgnoreCheckedChanged = false;

            // The id is shown once and then cleared back to -1.
            if (pendingShowSubAnswers > 0) {
                showAnswersOfSubQuestions(pendingShowSubAnswers);
                pendingShowSubAnswers = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        isFirstTime = false;
    }

    /**
     * Applies only to values not typed by the user while an answer object exists, recording the id
     * of the choice whose text matches so the next updateView shows its sub-answers; then hands
     * the value to the superclass.
     */
    @Override
    public void populateAnswer(String answer) {
        if (!isUserInput && this.answer != null && answer != null) {
            for (HtmlChoice choice : choices) {
                if (answer.equals(choice.getText())) {
                    pendingShowSubAnswers = choice.getId();
                    break;
                }
            }
        }
        super.populateAnswer(answer);
    }

    /**
     * Applies only when no user input happened and the current answer text is empty, and only to a
     * JSON number, which is read as a choice id. For a yes/no question a prior value of 2 sets the
     * text "No" and marks id 2 pending. An id with no matching choice sets empty text and still
     * returns true.
     */
    @Override
    public boolean populatePriorAnswer(JsonElement answer) {
        if (!isUserInput && this.answer != null && TextUtils.isEmpty(this.answer.getAnswer())
                && answer.isJsonPrimitive() && answer.getAsJsonPrimitive().isNumber()) {

            String answerText = "";

            for (HtmlChoice choice : choices) {
                if (answer.getAsInt() == choice.getId()) {
                    answerText = choice.getText();
                    pendingShowSubAnswers = choice.getId();
                    break;
                }
            }

            this.answer.setAnswer(answerText, false);
            // The view is refreshed only while it is active.
            if (this.isViewActive()) {
                updateView();
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean isInputQuestion() {
        return true;
    }

    @Override
    protected int getLayoutOrientation() {
        return LinearLayout.VERTICAL;
    }

    /**
     * Exceptions thrown while destroying are swallowed, and the loop stops at the first one.
     */
    public void releaseWebViews() {
        try {
            for (OfflineWebView offlineWebView : mOfflineWebviews) {
                offlineWebView.removeAllViews();
                offlineWebView.destroy();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Tapping a button that is already checked causes no checked change, so this is what reopens
     * the sub-question dialog for it; touches on unchecked buttons return false and reach
     * onCheckedChanged as usual.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (!((RadioButton) v).isChecked()) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            for (int i = 0; i < rblist.length; i++) {
                if (rblist[i].isChecked()) {
                    if (!mCurrentPage.branchings.isEmpty() && mCurrentPage.branchings.get(choices[i].getId()) != null) {
                        showDialogSubQuestions(choices[i].getId());
                        // Consuming the down event keeps the radio button's normal click from
                        // running after the dialog opens.
                        return true;
                    }
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Clears focus from whichever view holds it in the activity, then moves focus to this element
     * before the dialog shows. The dialog gets the questionnaire id, the page element id and the
     * pages branching from the chosen id.
     */
    private void showDialogSubQuestions(final int subProcedureId) {

        if (mContext instanceof Activity) {
            View focusView = ((Activity) mContext).getCurrentFocus();
            if (focusView != null) {
                focusView.clearFocus();
            }
        }

        requestFocus();

        QuestionnaireDialogFragment dialogFragment = QuestionnaireDialogFragment.newInstance(
                procedureManager.getQuestionnaireId(), mCurrentPage.element.id);
        dialogFragment.setSubQuestions(mCurrentPage.branchings.get(subProcedureId));
        dialogFragment.show(procedureManager.getDialogFragmentManager(), "dialog");
        // The listener is attached after show.
        dialogFragment.setOnQuestionnaireDialogListener(new QuestionnaireDialogFragment.OnQuestionnaireDialogListener() {
            @Override
            public void onCancel() {
                // On cancel the choice is undone: an empty Answer, a formula rerun, a cleared
                // radio group and removed sub-answers.
                answer = new Answer(procedureManager);
                procedureManager.calculateFormula();

                if (radioGroup != null) {
                    // clearCheck fires onCheckedChanged, but with no button checked that handler
                    // does nothing.
                    radioGroup.clearCheck();
                }

                removeAnswerSubQuestions();
            }

            @Override
            public void onDone() {
                try {
                    // Without a parent procedure the sub-answers are always shown inline.
                    if (mCurrentPage.parentProcedure == null) {
                        showAnswersOfSubQuestions(subProcedureId);
                        onAnswerChanged();
                        return;
                    }

                    // Counts the visible parent pages that are not text, label, formula, link or
                    // unsupported elements. More than one such page shows the sub-answers inline;
                    // otherwise the done button is clicked instead.
                    int inputCount = 0;
                    for (ProcedurePage pageWrapper : mCurrentPage.parentProcedure.pages) {
                        if (!pageWrapper.element.isHidden
                                && !(pageWrapper.element instanceof TextElement)
                                && !(pageWrapper.element instanceof LabelElement)
                                && !(pageWrapper.element instanceof FormulaElement)
                                && !(pageWrapper.element instanceof LinkElement)
                                && !(pageWrapper.element instanceof UnsupportElement)) {
                            inputCount++;
                        }
                    }

                    if (inputCount > 1) {
                        showAnswersOfSubQuestions(subProcedureId);
                    } else {
                        try {
                            // View.callOnClick exists only from API 15, which this check guards.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                SingleSelectElement.this.dialogFragment.btnDone.callOnClick();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    onAnswerChanged();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only detaches the layout from its parent; the layout and its children stay for
     * showAnswersOfSubQuestions to reuse.
     */
    private void removeAnswerSubQuestions() {
        if (answerSubQuestions != null) {
            ViewGroup viewGroup = (ViewGroup) answerSubQuestions.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(answerSubQuestions);
            }
        }
    }

    /**
     * Does nothing when the id has no branching pages. The layout is made once, and later calls
     * detach and empty it. Its tag records the id, which onCheckedChanged compares with the new
     * choice. Hidden and non-input pages are skipped.
     */
    private void showAnswersOfSubQuestions(int subProcedureId) {
        ProcedurePage[] procedurePages = mCurrentPage.branchings.get(subProcedureId);

        if (procedurePages != null) {

            if (answerSubQuestions == null) {
                answerSubQuestions = new LinearLayout(this.mContext);
                answerSubQuestions.setOrientation(LinearLayout.VERTICAL);
                answerSubQuestions.setDividerDrawable(mContext.getResources().getDrawable(R.drawable.divider_question));
                answerSubQuestions.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
                answerSubQuestions.setPadding(60, 0, 0, 10);
            } else {
                removeAnswerSubQuestions();
                answerSubQuestions.removeAllViews();
            }

            answerSubQuestions.setTag(subProcedureId);
            for (ProcedurePage pageWrapper : procedurePages) {

                if (pageWrapper.element.isHidden() || !pageWrapper.element.isInputQuestion()) {
                    continue;
                }

                View view = pageWrapper.element.buildAnswerView();
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                answerSubQuestions.addView(view, layoutParams);
            }

            if (radioGroup != null) {
                for (int i = 0; i < radioGroup.getChildCount(); i++) {
                    View radioButton = radioGroup.getChildAt(i);
                    // The tag read here is the choice id set in createRadioView.
                    if (radioButton instanceof RadioButton && (int) radioButton.getTag() == subProcedureId) {
                        // The layout goes after the matching button, skipping one following html
                        // or web view child. With children [rb1, web1, rb2, label2, rb3] and rb2
                        // matching at 2, index 3 is label2, so the insert lands at 4, before rb3.
                        int index = i + 1;
                        if (index < radioGroup.getChildCount() && !(radioGroup.getChildAt(index) instanceof RadioButton)) {
                            index++;
                        }

                        radioGroup.addView(answerSubQuestions, index, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                        break;
                    }
                }
            } else if (mSpinner != null && mSpinner.getParent() instanceof LinearLayout) {
                // In dropdown mode the layout is added at the end of the spinner's parent
                // LinearLayout.
                LinearLayout spinnerLayout = (LinearLayout) mSpinner.getParent();
                spinnerLayout.addView(answerSubQuestions, spinnerLayout.getChildCount(),
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    /**
     * The placeholder row is gray italic and real choices use the procedure text color; both
     * branches set the style because row views are reused.
     */
    private void updateSpinner(TextView textView, boolean isAnswer) {
        if (!isAnswer) {
            textView.setTextColor(Color.GRAY);
            textView.setTypeface(null, Typeface.ITALIC);
        } else {
            textView.setTextColor(mContext.getResources().getColor(R.color.procedure_text_color));
            textView.setTypeface(null, Typeface.NORMAL);
        }
    }

    /**
     * Passes layout resource 0 to the superclass because both row methods inflate their own
     * layouts; data is the list passed in, so positions match the spinner's.
     */
    class CustomAdapter extends ArrayAdapter<HtmlChoice> {

        private Context context;
        private List<HtmlChoice> data;

        public CustomAdapter(Context context, List<HtmlChoice> objects) {
            super(context, 0, objects);
            this.context = context;
            this.data = objects;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Each newly inflated row stores its views in a ViewHolder tag and adds its web view
            // to mOfflineWebviews; reused rows read the holder back.
            View view = convertView;
            ViewHolder holder;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.single_select_spinner_row, parent, false);
                holder = new ViewHolder();
                holder.textView = (TextView) view.findViewById(R.id.single_select_text);
                setTextSize(holder.textView);
                holder.webView = (OfflineWebView) view.findViewById(R.id.single_select_webview);
                mOfflineWebviews.add(holder.webView);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            updateSpinner(holder.textView, position != 0);
            holder.textView.setText(data.get(position).getTranslatedText());
            String html = data.get(position).getHtml().toString();
            // Rows with empty html, such as the placeholder, hide the web view.
            if (html.isEmpty()) {
                holder.webView.setVisibility(View.GONE);
            } else {
                holder.webView.setVisibility(View.VISIBLE);
                holder.webView.setFullUrl(html);
                holder.webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            }

            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
                holder = new ViewHolder();
                holder.textView = (TextView) view.findViewById(android.R.id.text1);
                setTextSize(holder.textView);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            updateSpinner(holder.textView, position != 0);
            holder.textView.setText(data.get(position).getTranslatedText());
            return view;
        }

        public List<HtmlChoice> getData() {
            return data;
        }

        /**
         * Caches the row's child views; webView stays null for rows built by getView.
         */
        class ViewHolder {
            TextView textView;
            OfflineWebView webView;
        }
    }
}

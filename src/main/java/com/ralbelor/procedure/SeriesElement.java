/*
 * Shows a chain of dependent drop-down questions whose options come from a table of rows, so each
 * spinner's choices are narrowed by the answers picked in the spinners above it. The constructor
 * parses the state's data table into SeriesQuestion entries and builds a ProcedurePage for each,
 * plus sub-pages for nested questions, registering them in the parent page's branchings; the table
 * rows go into a Tree. createView adds one label-and-spinner row per question, and onItemSelected
 * records choices in the answers list. updateSeriesView refills the adapters from answers, and a
 * condition match opens a dialog whose sub-answers appear below that row. The spinners, adapters,
 * textViews and ids lists are filled together in question order and are read by the same index as
 * answers.
 */
package com.ralbelor.procedure;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.activity.QuestionnaireDialogFragment;
import com.ralbelor.app.UserInfo;
import com.ralbelor.model.Answer;
import com.ralbelor.model.Procedure;
import com.ralbelor.view.ReselectSpinner;
import com.dalverex.Tree;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Procedure element that is also the item-selection listener for all of its own spinners, which it
 * tells apart by the question id stored as each spinner's tag.
 */
public class SeriesElement extends ProcedureElement implements AdapterView.OnItemSelectedListener {

    /**
     * Key in the state JSON for the object that holds both the question list and the option rows.
     */
    public static final String DATA_TABLE = "data_table";
    public static final String QUESTIONS = "questions";
    private LinearLayout container;
    private Tree<String> dataTable;
    /**
     * Questions in table order; index j here matches spinner j, text view j, adapter j and answer
     * j.
     */
    ArrayList<SeriesQuestion> mSeriesQuestions;
    private List<Spinner> spinners;
    private List<TextView> textViews;
    private List<ArrayAdapter<String>> adapters;
    /**
     * Answers for the leading spinners, with empty text meaning the hint is selected; it can be
     * shorter than spinners when later questions are not yet reached.
     */
    private ArrayList<String> answers;
    private ArrayList<Integer> ids;
    /**
     * Set by validate after it marks missing answers in red, so the next updateView call is
     * skipped once instead of reloading the answers.
     */
    private boolean isIgnoreUpdateView;
    /**
     * Sub-answer panels keyed by series question id, created lazily by putAnswerSubQuestions.
     */
    private HashMap<Integer, LinearLayout> mapAnswerSubQuestions;

    public SeriesElement(final Context context, final Procedure procedure, final ProcedurePage page, final JSONObject state) throws JSONException {
        super(context, procedure, state);
        Log.i("SeriesElement", "SeriesElement state:" + state);
        mSeriesQuestions = new ArrayList<>();
        Gson gson = new GsonBuilder().create();
        dataTable = new Tree<>("root");
        answers = new ArrayList<>();
        spinners = new ArrayList<>();
        textViews = new ArrayList<>();
        adapters = new ArrayList<>();
        ids = new ArrayList<>();

        // optInt gives 0 when the state has no id, and this value keys the parent page's branching
        // below.
        int pageId = state.optInt("id");
        JSONObject dataTableObject = state.optJSONObject(DATA_TABLE);
        // Returning here or at the next check leaves every list empty, so createView builds no
        // rows and isAnswered is true.
        if (dataTableObject == null)
            return;

        JSONArray series_table = dataTableObject.optJSONArray(QUESTIONS);
        if (series_table == null)
            return;

        // Replaces any branchings the parent page already had with a map holding only this series.
        page.branchings = new HashMap<>();
        // A slot stays null when parsing its page throws ProcedureParseException, because the
        // exception is only printed.
        ProcedurePage[] procedurePages = new ProcedurePage[series_table.length()];
        for (int i = 0; i < series_table.length(); i++) {
            JSONObject json = series_table.getJSONObject(i);
            // Gson fills id, type, question, condition and languages from the same JSON that
            // builds the page; subPages is transient and is set only below.
            SeriesQuestion question = gson.fromJson(json.toString(), SeriesQuestion.class);
            mSeriesQuestions.add(question);
            try {
                ProcedurePage newPage = new ProcedurePage(context, procedure, page, json);
                JSONArray questions = json.optJSONArray(QUESTIONS);
                if (questions != null) {
                    List<ProcedurePage> subpages = new ArrayList<>();
                    for (int j = 0; j < questions.length(); j++) {
                        ProcedurePage subPage = new ProcedurePage(context, procedure, newPage, questions.getJSONObject(j));
                        subpages.add(subPage);
                    }
                    ProcedurePage[] pages = subpages.toArray(new ProcedurePage[subpages.size()]);
                    newPage.branchings = new HashMap<>();
                    // Nested pages are reachable both from the new page's branchings under the
                    // question id and from question.subPages, which the dialog uses.
                    newPage.branchings.put(question.id, pages);
                    question.subPages = pages;
                }

                procedurePages[i] = newPage;
            } catch (ProcedureParseException e) {
                e.printStackTrace();
            }
        }

        // Gives the parent page one branch, keyed by this element's own id, listing the series
        // pages in table order.
        page.branchings.put(pageId, procedurePages);

        // Each row is one path of column values, for example ["A","X"], meaning option "X" of the
        // second spinner is offered after "A" is chosen in the first.
        JSONArray rows = dataTableObject.optJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.getJSONArray(i);
            ArrayList<String> valuesRow = new ArrayList<>();
            for (int j = 0; j < row.length(); j++) {
                valuesRow.add(row.getString(j));
            }
            dataTable.addNode(valuesRow);
        }
    }

    @Override
    protected View createView() {
        LayoutInflater li = ((Activity) mContext).getLayoutInflater();
        View v = li.inflate(R.layout.element_series, null);

        container = (LinearLayout) v.findViewById(R.id.element_series_container);
        tvQuestion = (TextView) v.findViewById(R.id.element_series_title);
        tvQuestion.setText(question);
        setTextSize(tvQuestion);
        // One horizontal row per question, label and spinner each taking half the width through
        // weight 1.
        for (SeriesQuestion question : mSeriesQuestions) {
            LinearLayout layout = new LinearLayout(mContext);
            layout.setOrientation(LinearLayout.HORIZONTAL);

            TextView tv = new TextView(mContext);
            tv.setText(question.getQuestion());
            tv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

            setChildTextViewStyle(tv);
            layout.addView(tv);
            textViews.add(tv);

            ReselectSpinner spinner = new ReselectSpinner(mContext);
            // The tag holds the question id, which is also the page id that setAnswer writes to
            // and the key for the sub-answer panel.
            spinner.setTag(question.id);
            ids.add(question.id);
            List<String> list = new ArrayList<>();
            // The adapter starts empty; updateSeriesView fills it with the hint and the options.
            ArrayAdapter<String> spinnerArrayAdapter = new CustomAdapter(mContext, list);
            spinner.setAdapter(spinnerArrayAdapter);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setOnItemSelectedListener(this);
            LinearLayout.LayoutParams spinnerParam = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            spinnerParam.topMargin = 4;
            spinner.setLayoutParams(spinnerParam);
            spinners.add(spinner);
            adapters.add(spinnerArrayAdapter);

            layout.addView(spinner);

            container.addView(layout);
        }

        return v;
    }

    private void setChildTextViewStyle(TextView tv) {
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getContext().getResources().getDimension(R.dimen.question_text_size));
        tv.setTextColor(0xFF888888);
    }

    /**
     * Position 0 is the "choose option" hint, so choosing it stores an empty answer, while a
     * higher position stores the item's text.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        boolean isUpdate = false;
        for (int j = 0; j < spinners.size(); j++) {
            Spinner sp = spinners.get(j);
            SeriesQuestion seriesQuestion = mSeriesQuestions.get(j);
            if (sp.getTag() == adapterView.getTag()) {
                String value = "";
                boolean isSaveValue = true;
                if (i >= 0) {
                    if (i > 0) {
                        value = value + sp.getSelectedItem();
                        // When the chosen text equals the condition ignoring case, for example
                        // "yes" against "Yes", and sub-pages exist, the dialog opens and the
                        // existing sub-answer panel is kept.
                        if (!TextUtils.isEmpty(seriesQuestion.condition)
                                && seriesQuestion.condition.equalsIgnoreCase(value)
                                && seriesQuestion.subPages != null) {
                            isSaveValue = false;
                            showDialogSubQuestions(seriesQuestion);
                        }
                    }
                    if (isSaveValue) {
                        LinearLayout linearLayout = getAnswerSubQuestions(seriesQuestion.id);
                        if (linearLayout != null && linearLayout.getParent() != null) {
                            ((ViewGroup) linearLayout).removeAllViews();
                        }
                    }

                    // A spinner with no stored answer yet has its value appended.
                    if (answers.size() <= j) {
                        answers.add(value);
                    } else {
                        // Re-selecting the same value stops here without refreshing or storing
                        // anything.
                        if (answers.get(j).equals(value))
                            return;
                        // Changing an answer drops every answer after it
                        ArrayList<String> tmp = new ArrayList<>();
                        for (int k = 0; k < j; k++) {
                            tmp.add(answers.get(k));
                        }
                        tmp.add(value);
                        answers.clear();
                        answers.addAll(tmp);
                    }

                    isUpdate = true;
                }
            } else {
                String value = "";
                value = value + sp.getSelectedItem();
                if (TextUtils.isEmpty(seriesQuestion.condition)
                        || !seriesQuestion.condition.equalsIgnoreCase(value)
                        || seriesQuestion.subPages == null) {
                    LinearLayout linearLayout = getAnswerSubQuestions(seriesQuestion.id);
                    if (linearLayout != null && linearLayout.getParent() != null) {
                        ((ViewGroup) linearLayout).removeAllViews();
                    }
                }
            }
        }


        if (!isUpdate)
            return;

        // Answers reach the pages only when every spinner has an entry; with three spinners and
        // answers ["A","B"] nothing is written yet.
        if (answers.size() == spinners.size()) {
            for (int j = 0; j < spinners.size(); j++) {
                Spinner sp = spinners.get(j);
                setAnswer((Integer) sp.getTag(), answers.get(j));
            }
        }

        // Refills the adapters so later spinners show the options under the new path.
        updateSeriesView();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void updateView() {
        if (isIgnoreUpdateView) {
            isIgnoreUpdateView = false;
            return;
        }
        // Loads each question page's stored answer in spinner order. A question whose page failed
        // to parse has no page and gets an empty answer.
        answers.clear();
        for (int i = 0; i < ids.size(); i++) {
            ProcedurePage page = procedure.getPage(ids.get(i));
            answers.add(page != null ? page.element.getAnswer().getAnswer() : "");
        }

        updateSeriesView();
    }

    /**
     * Refills spinners 0 through answers.size(), the answered ones plus the next one, and empties
     * the rest.
     */
    public void updateSeriesView() {
        Log.i("updateSeriesView", "updateSeriesView");
        int lastChange = answers.size();
        // With three spinners and answers ["A"], lastChange is 1: spinner 0 gets the root options
        // with "A" selected, spinner 1 gets the options under ["A"] with the hint selected, and
        // spinner 2 is cleared by the final loop.
        for (int i = 0; i < lastChange + 1; i++) {
            // The loop runs to answers.size() inclusive, which can equal spinners.size() once
            // every spinner is answered, so that index is skipped.
            if (i >= 0 && i < spinners.size()) {
                Spinner spinner = spinners.get(i);
                // Options of a spinner depend on the answers of all spinners before it
                List<String> lookUpNodes = new ArrayList<>();
                for (int j = 0; j < i; j++) {
                    lookUpNodes.add(answers.get(j));
                }

                // The lookup path is the answers of the spinners before index i; spinner 0 uses an
                // empty path from the root.
                List<String> result = dataTable.getNodeValue(dataTable.root, lookUpNodes);
                // A pos left at -1 means the stored answer is not among the options, so the
                // selection becomes the hint at index 0.
                int pos = -1;
                if (answers.size() > i) {
                    String value = answers.get(i);
                    for (int j = 0; j < result.size(); j++) {
                        if (result.get(j).equals(value)) {
                            pos = j;
                            break;
                        }
                    }
                }

                ArrayAdapter<String> adapter = adapters.get(i);
                // ArrayAdapter keeps the list it was built with as its backing store, so these
                // calls also change CustomAdapter.data.
                adapter.clear();
                adapter.add(mContext.getString(R.string.choose_option));
                adapter.addAll(result);
                adapter.notifyDataSetChanged();

                final int selectedIndex = pos;
                // The selection is posted so it runs after the adapter change; the added 1 skips
                // the hint item.
                spinner.post(new Runnable() {
                    @Override
                    public void run() {
                        spinner.setSelection(selectedIndex + 1, false);
                    }
                });
            }

            // The formula is recalculated once, at the last answered spinner, and not at all while
            // answers is empty.
            if (i == answers.size() - 1) {
                procedureManager.calculateFormula();
            }
        }

        // Spinners beyond the next unanswered one are left with no items, not even the hint.
        for (int i = lastChange + 1; i < spinners.size(); i++) {
            ArrayAdapter<String> adapter = adapters.get(i);
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Writes the value into the answer of the page with this id, doing nothing if no such page
     * exists.
     */
    private void setAnswer(int pageId, String value) {
        ProcedurePage page = procedure.getPage(pageId);
        if (page != null) {
            page.element.getAnswer().setAnswer(value, false);
        }
    }

    @Override
    public boolean isAnswered() {
        if (answers.size() < spinners.size())
            return false;
        for (String s : answers) {
            if (TextUtils.isEmpty(s)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean validate() {
        // Optional series and series whose view has not been built pass without marking anything.
        if (!isRequired) {
            return true;
        }
        if (tvQuestion == null) {
            return true;
        }
        boolean answered = isAnswered();
        if (!answered) {
            int color = mContext.getResources().getColor(R.color.red);
            // The red marking would be lost if the next updateView reloaded answers, so that call
            // is skipped.
            isIgnoreUpdateView = true;
            tvQuestion.setTextColor(color);
            for (int i = 0; i < textViews.size(); i++) {
                TextView tv = textViews.get(i);
                // Rows with a non-empty answer keep the normal color, and only empty or missing
                // ones turn red.
                if (i < answers.size() && !TextUtils.isEmpty(answers.get(i))) {
                    tv.setTextColor(mContext.getResources().getColor(R.color.procedure_text_color));
                } else {
                    tv.setTextColor(color);
                }
            }
        } else {
            int color = mContext.getResources().getColor(R.color.procedure_text_color);
            tvQuestion.setTextColor(color);
            for (TextView tv : textViews) {
                tv.setTextColor(color);
            }
        }
        return answered;
    }

    /**
     * Adapter that styles item 0 as a grey italic hint and the other items in the normal text
     * color; resource 0 is passed because both view methods inflate their own layouts.
     */
    class CustomAdapter extends ArrayAdapter<String> {
        private Context context;
        private List<String> data;

        public CustomAdapter(Context context, List<String> data) {
            super(context, 0, data);
            this.context = context;
            this.data = data;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                // Inflates the platform drop-down row once and stores its text view in a holder,
                // so recycled rows skip the lookup.
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The first item is the "choose option" hint
            if (position == 0) {
                holder.textView.setTextColor(0xFF888888);
                holder.textView.setTypeface(null, Typeface.ITALIC);
            } else {
                holder.textView.setTextColor(mContext.getResources().getColor(R.color.procedure_text_color));
                holder.textView.setTypeface(null, Typeface.NORMAL);
            }
            holder.textView.setText(data.get(position));


            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
                // The shared text size is set only when the row is first inflated, and recycled
                // rows keep it.
                setTextSize(holder.textView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (position == 0) {
                holder.textView.setTextColor(0xFF888888);
                holder.textView.setTypeface(null, Typeface.ITALIC);
            } else {
                holder.textView.setTextColor(mContext.getResources().getColor(R.color.procedure_text_color));
                holder.textView.setTypeface(null, Typeface.NORMAL);
            }
            holder.textView.setText(data.get(position));


            return convertView;
        }

        public List<String> getData() {
            return data;
        }

        class ViewHolder {
            TextView textView;
        }
    }

    /**
     * Focus is cleared from the current view and taken by this element before the dialog opens.
     */
    private void showDialogSubQuestions(final SeriesQuestion seriesQuestion) {
        if (mContext instanceof Activity) {
            View view = ((Activity) mContext).getCurrentFocus();
            if (view != null) {
                view.clearFocus();
            }
        }
        requestFocus();
        QuestionnaireDialogFragment newFragment = QuestionnaireDialogFragment.newInstance(procedureManager.getQuestionnaireId(), seriesQuestion.id);
        newFragment.setSubQuestions(seriesQuestion.subPages);
        newFragment.show(procedureManager.getDialogFragmentManager(), "dialog");
        // The listener is attached after show, and onCancel replaces this element's answer with a
        // new Answer before recalculating the formula.
        newFragment.setOnQuestionnaireDialogListener(new QuestionnaireDialogFragment.OnQuestionnaireDialogListener() {
            @Override
            public void onCancel() {
                answer = new Answer(procedureManager);
                procedureManager.calculateFormula();
            }

            @Override
            public void onDone() {
                try {
                    // Any exception while building the sub-answer views is printed, and the dialog
                    // result is otherwise ignored.
                    showAnswersOfSubQuestions(seriesQuestion);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showAnswersOfSubQuestions(SeriesQuestion seriesQuestion) {
        ProcedurePage[] pages = seriesQuestion.subPages;
        if (pages != null) {
            // An existing panel is detached from its parent and emptied before reuse, so it is
            // never added twice.
            LinearLayout linearLayout = getAnswerSubQuestions(seriesQuestion.id);
            if (linearLayout == null) {
                linearLayout = new LinearLayout(mContext);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setDividerDrawable(mContext.getResources().getDrawable(R.drawable.divider_question));
                linearLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
                linearLayout.setPadding(60, 0, 0, 10);
            } else {
                ViewGroup viewGroup = (ViewGroup) linearLayout.getParent();
                if (viewGroup != null) {
                    viewGroup.removeView(linearLayout);
                }
                linearLayout.removeAllViews();
            }
            linearLayout.setTag(seriesQuestion.id);
            for (ProcedurePage page : pages) {
                // Only visible input questions contribute an answer view.
                if (!page.element.isHidden() && page.element.isInputQuestion()) {
                    View view = page.element.buildAnswerView();
                    linearLayout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }

            // Show the sub answers right below the row of the spinner they belong to
            for (Spinner spinner : spinners) {
                if ((int) spinner.getTag() == seriesQuestion.id) {
                    View parent = (View) spinner.getParent();
                    int index = container.indexOfChild(parent);
                    container.addView(linearLayout, index + 1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    putAnswerSubQuestions(seriesQuestion.id, linearLayout);
                }
            }
        }
    }

    private void putAnswerSubQuestions(int id, LinearLayout answerSubQuestion) {
        // The map is created on first use, so getAnswerSubQuestions returns null until a panel is
        // stored.
        if (mapAnswerSubQuestions == null)
            mapAnswerSubQuestions = new HashMap<>();
        mapAnswerSubQuestions.put(id, answerSubQuestion);
    }

    private LinearLayout getAnswerSubQuestions(int id) {
        if (mapAnswerSubQuestions != null) {
            return mapAnswerSubQuestions.get(id);
        }
        return null;
    }

    /**
     * One entry of the series, filled by Gson; condition is the option text that opens the
     * sub-question dialog.
     */
    static class SeriesQuestion {
        static final String SERIES_RESULT = "series_result";
        static final String SERIES_PART = "series_part";
        int id;
        String type;
        String question;
        String condition;
        /**
         * Transient keeps Gson from reading this field; the constructor sets it from the nested
         * questions array.
         */
        transient ProcedurePage[] subPages;

        List<Language> languages;

        public SeriesQuestion(int id, String question, String type, String condition) {
            this.id = id;
            this.question = question;
            this.type = type;
            this.condition = condition;
        }

        /**
         * A language entry matching the user's language, ignoring case, overwrites the question
         * field, so a later call with no match returns that translated text.
         */
        public String getQuestion() {
            if (languages != null) {
                for (Language language : languages) {
                    if (language == null)
                        continue;
                    if (UserInfo.getLanguage().equalsIgnoreCase(language.lang)) {
                        question = language.text;
                        return question;
                    }
                }
            }
            return question;
        }
    }

    /**
     * One translation of a question's text, matched against UserInfo.getLanguage().
     */
    static class Language {
        String lang;
        String text;
    }
}

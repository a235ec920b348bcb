/*
 * Shows a series question as a spinner, with the question text on the left half and the spinner
 * plus a loading indicator on the right half, or the spinner alone at full width. The spinner's
 * adapter holds a helper prompt at position 0 followed by the real options, so setSelectedOption,
 * setOptions and onItemSelected each shift positions by one between the spinner and the options
 * list. A value given before options arrive is kept in selectedOption and is either shown as a
 * single-item list or matched again when setOptions runs. Loading, results and reset arrive
 * through the SeriesQuestion hooks, and choices are reported to the inherited listener by their en
 * value.
 */
package com.ralbelor.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.procedure.SeriesV2Element;

import java.util.ArrayList;
import java.util.List;

public class DropDownQuestion extends SeriesQuestion implements AdapterView.OnItemSelectedListener {

    private Spinner spnOptions;
    private ProgressBar pgbLoading;

    /**
     * Real options without the helper item; the item at index i appears at spinner position i + 1.
     */
    private List<LocalizedItem> options;

    /**
     * Value set before it could be shown; setOptions reselects the item whose en matches it.
     */
    private LocalizedItem selectedOption;

    /**
     * Helper prompt text used when the view is built without a question.
     */
    private String title;

    public DropDownQuestion(Context context, SeriesV2Element.Question question, String imagePath) {
        super(context, question, imagePath);

        init(context);
    }

    public DropDownQuestion(Context context, String title, String imagePath) {
        // With no question, init adds no label, so the spinner spans the full width.
        super(context, null, imagePath);
        init(context);
        this.title =  title;
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // A weight sum of 10 with two children of weight 5 splits the row evenly between label and
        // spinner.
        setWeightSum(10);
        int paddingVertical = context.getResources().getDimensionPixelOffset(R.dimen.dropdown_padding_vertical);
        int paddingHorizontal = context.getResources().getDimensionPixelOffset(R.dimen.dropdown_padding_horizontal);
        setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        if (question != null && !TextUtils.isEmpty(question.question)) {
            TextView txtQuestion = new TextView(context);
            txtQuestion.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                    .getDimension(R.dimen.question_text_size));
            txtQuestion.setTextColor(txtQuestion.getResources().getColor(R.color.procedure_text_color));
            if (question != null) {
                txtQuestion.setText(question.question);
            }
            LinearLayout.LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 5.0f);
            addView(txtQuestion, params);
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching so it can be added with params that depend on whether a label
        // was added.
        View view = inflater.inflate(R.layout.view_dropdown, this, false);
        spnOptions = (Spinner) view.findViewById(R.id.spnOption);
        pgbLoading = (ProgressBar) view.findViewById(com.ralbelor.clickdermplus.R.id.pgbLoading);
        view.setBackgroundResource(R.drawable.rounded_corner_edit_text);
        if (question != null && !TextUtils.isEmpty(question.question)) {
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 5.0f);
            addView(view, params);
        } else {
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            addView(view, params);
        }
        // Reapplies a value that setSelectedOption stored before the spinner existed.
        if (selectedOption != null) {
            setSelectedOption(selectedOption.en);
        }
    }

    public void setOptions(List<LocalizedItem> options) {
        this.options = options;
        // The adapter gets a copy with the prompt in front, while the options field keeps the list
        // without it.
        List<LocalizedItem> list = new ArrayList<>(options);
        String chooseString;
        if (question != null) {
            chooseString = question.getHelperText();
        } else {
            chooseString = title;
        }
        // The prompt falls back from the question's helper text, or title when there is no
        // question, to the choose_option string.
        if (TextUtils.isEmpty(chooseString)) {
            chooseString = getContext().getString(R.string.choose_option);
        }
        LocalizedItem chooseOption = new LocalizedItem(chooseString);
        list.add(0, chooseOption);
        OptionAdapter adapter = new OptionAdapter(getContext(), list);
        spnOptions.setAdapter(adapter);
        // An empty list leaves only the prompt and disables the spinner.
        spnOptions.setEnabled(options.size() > 0);
        // A single real option is selected automatically at position 1; otherwise a stored value
        // is found by its en in the prompt-inclusive list, so its index needs no shift.
        if (options.size() == 1) {
            spnOptions.setSelection(1);
        } else if (selectedOption != null) {
            for (int i = 0; i < list.size(); i++) {
                LocalizedItem item = list.get(i);
                if (item.en.equals(selectedOption.en)) {
                spnOptions.setSelection(i);
                break;
              }
            }
        }
        spnOptions.setOnItemSelectedListener(this);
    }

    @Override
    public void setSelectedOption(String valueForApi) {
        // With options loaded, the matching item is selected at index + 1, e.g. "B" in [A, B, C]
        // goes to spinner position 2; with a spinner but no options, the value becomes a one-item
        // list that setOptions selects; before init creates the spinner, the value is only stored.
        if (spnOptions != null) {
            if (options != null && !options.isEmpty()) {
                for (int position = 0; position < options.size(); position++) {
                    LocalizedItem item = options.get(position);
                    if (item.en.equals(valueForApi)) {
                        // spinner position 0 holds the helper item
                        spnOptions.setSelection(position + 1);
                        return;
                    }
                }
                // An unmatched value leaves the selection and selectedOption unchanged.
                return;
            }
            List<LocalizedItem> options = new ArrayList<>();
            selectedOption = new LocalizedItem(valueForApi);
            options.add(selectedOption);
            setOptions(options);
        } else {
            selectedOption = new LocalizedItem(valueForApi);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        if (onItemSelectedListener != null) {
            // Spinner positions 1 to size map to options index position - 1, e.g. position 3 gives
            // options.get(2); the prompt at 0, or any other position, is reported as nothing
            // selected.
            if (position > 0 && options != null && position <= options.size()) {
                LocalizedItem item = options.get(position - 1);
                onItemSelectedListener.onItemSelected(this, item.en, true, true);
                return;
            }
            onItemSelectedListener.onNothingSelected(this);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    protected void showLoading() {
        pgbLoading.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the spinner's space, so the row keeps its size while the progress bar
        // shows.
        spnOptions.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void showError() {
    }

    @Override
    protected void stopLoading() {
        pgbLoading.setVisibility(View.INVISIBLE);
        spnOptions.setVisibility(View.VISIBLE);
    }

    @Override
    protected void showResult(List<LocalizedItem> result) {
        // Each loaded result rebuilds the adapter through setOptions, which again puts the prompt
        // in front.
        setOptions(result);
    }

    @Override
    public void reset() {
        super.reset();
        // The empty list leaves only the prompt with the spinner disabled, and the whole view is
        // then disabled too.
        setOptions(new ArrayList<LocalizedItem>());
        setEnabled(false);
    }

    /**
     * Adapter over the prompt-inclusive list; it inflates its own row layout, keeps each row's
     * TextView in a ViewHolder tag for reuse, and styles position 0 as a grey italic prompt.
     */
    static class OptionAdapter extends ArrayAdapter<LocalizedItem> {

        static class ViewHolder {
            TextView textView;
        }

        private Context context;
        private List<LocalizedItem> items;

        public OptionAdapter(Context context, List<LocalizedItem> items) {
            super(context, 0, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.dropdown_spinner_row, parent, false);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.single_select_text);
                styleItem(holder.textView);
                // Only drop-down rows are allowed to wrap onto several lines; the collapsed
                // spinner row keeps the layout's setting.
                holder.textView.setSingleLine(false);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The style is set on every bind because a reused row may last have shown either the
            // prompt or an option.
            updateSpinner(holder.textView, position != 0);
            LocalizedItem item = items.get(position);
            holder.textView.setText(item.getTranslated());
            return convertView;
        }

        private void updateSpinner(TextView textView, boolean selected) {

            if (!selected) {
                textView.setTextColor(Color.GRAY);
                textView.setTypeface(null, Typeface.ITALIC);
            } else {
                textView.setTextColor(Color.BLACK);
                textView.setTypeface(null, Typeface.NORMAL);
            }
        }

        private void styleItem(TextView textView) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                    .getDimension(R.dimen.question_text_size));
            textView.setTextColor(textView.getResources().getColor(R.color.procedure_text_color));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.dropdown_spinner_row, parent, false);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.single_select_text);
                styleItem(holder.textView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            updateSpinner(holder.textView, position != 0);
            LocalizedItem item = items.get(position);
            holder.textView.setText(item.getTranslated());
            return convertView;
        }
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int position);

        void onNothingSelected();
    }
}

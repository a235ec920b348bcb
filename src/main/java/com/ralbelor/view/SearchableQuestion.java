/*
 * Renders one series question as a title beside an autocomplete search box whose options come from
 * the SeriesQuestion load. Loading starts on first focus or on the keyboard search action.
 * showResult installs a FilterAdapter, then either auto-fills a lone option or opens the dropdown.
 * List picks, auto-fills and typed text all reach onItemSelectedListener, typed text only after a
 * 500 ms quiet period. The isSelect flag links a list pick or fill to that debounce so the same
 * text is not reported twice, and each programmatic setText detaches the watcher so it stays
 * silent.
 */
package com.ralbelor.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.procedure.SeriesV2Element;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchableQuestion extends SeriesQuestion implements TextWatcher {
    private TextView tvTitle;
    private AutoCompleteTextView etInput;
    private ImageView imgSearch;
    private ProgressBar pbgLoading;
    private List<LocalizedItem> result;
    /**
     * Set when the text was filled by a list pick or an auto-fill. The next debounced run sees it,
     * skips the typed-text report and clears it.
     */
    private boolean isSelect;
    /**
     * Set as soon as a load starts, whatever its outcome. While it is set, gaining focus only
     * reopens the dropdown instead of reloading.
     */
    private boolean isLoadedData;
    private String answer;
    /**
     * Time of the latest text edit, which the delayed runnable compares against to tell whether a
     * newer edit has arrived.
     */
    private long lastChangedText;

    public SearchableQuestion(Context context, SeriesV2Element.Question q, String filterTab) {
        super(context, q, filterTab);

        init(context);
    }

    private void init(final Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // The title and the input each take weight 5 of 10, so they split the row in half.
        setWeightSum(10);

        tvTitle = new TextView(context);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.question_text_size));
        tvTitle.setTextColor(ResourceUtil.getPrimaryColor());
        tvTitle.setText(question.getQuestion());
        tvTitle.setPadding(16, 0, 16, 0);

        addView(tvTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 5));

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewGroup = inflater.inflate(R.layout.view_search_input, this, false);
        etInput = (AutoCompleteTextView) viewGroup.findViewById(R.id.edtInput);
        etInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        etInput.setHint(question.getHelperText());

        imgSearch = (ImageView) viewGroup.findViewById(R.id.imgSearch);
        pbgLoading = (ProgressBar) viewGroup.findViewById(com.ralbelor.clickdermplus.R.id.pgbLoading);
        addView(viewGroup, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 5));

        etInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    ActivityUtil.hideKeyboard(etInput.getContext(), etInput);

                    loadData();
                    return true;
                }
                return false;
            }
        });
        etInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ActivityUtil.hideKeyboard(etInput.getContext(), etInput);

                if (onItemSelectedListener != null) {
                    // The dropdown shows translated text, but the reported value is the item's en
                    // string, and that string is also what is compared with the helper text.
                    String result = ((FilterAdapter)parent.getAdapter()).getItem(position).en;

                    if (result.equals(question.getHelperText())) {
                        // Placeholder chosen: clear the input
                        etInput.removeTextChangedListener(SearchableQuestion.this);
                        // The watcher is detached around the clear so no debounced typed-text
                        // report follows, and the empty string is reported instead of the
                        // placeholder.
                        etInput.setText("");
                        etInput.addTextChangedListener(SearchableQuestion.this);
                        result = "";
                    } else {
                        // Suppresses the typed-text report that this pick's text change would
                        // otherwise trigger 500 ms later.
                        isSelect = true;
                    }
                    onItemSelectedListener.onItemSelected(SearchableQuestion.this, result, true, true);
                }
            }
        });
        imgSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search icon doubles as a clear button. This clear goes through the watcher,
                // so after the debounce it is reported as typed empty text.
                etInput.setText("");
            }
        });
        etInput.addTextChangedListener(this);
        etInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (!isLoadedData) {
                        loadData();
                    } else {
                        // Data was load already.
                        etInput.showDropDown();
                    }
                }
            }
        });
        // Applies an answer stored by setSelectedOption before the input existed, again without
        // triggering the watcher.
        if (answer != null) {
            etInput.removeTextChangedListener(this);
            etInput.setText(answer);
            etInput.addTextChangedListener(this);
        }
    }

    @Override
    protected void appendData(Map<String, String> data) {
        // This question's own current text is sent under its position key, next to the earlier
        // answers, before the base adds filter_tab.
        data.put(String.valueOf(question.position), etInput.getText().toString());
        super.appendData(data);
    }

    @Override
    public void loadData() {
        super.loadData();

        isLoadedData = true;
    }

    @Override
    protected void showLoading() {
        imgSearch.setVisibility(View.INVISIBLE);
        pbgLoading.setVisibility(View.VISIBLE);
    }

    @Override
    protected void stopLoading() {
        // The search icon is shown only when there is text to clear.
        if (!TextUtils.isEmpty(etInput.getText())) {
            imgSearch.setVisibility(View.VISIBLE);
        } else {
            imgSearch.setVisibility(View.INVISIBLE);
        }
        pbgLoading.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void showResult(List<LocalizedItem> result) {
        // A null list leaves the current adapter and state untouched.
        if (result == null) {
            return;
        }
        this.result = result;

        if (!TextUtils.isEmpty(etInput.getText())) {
            imgSearch.setVisibility(View.VISIBLE);
        }
        pbgLoading.setVisibility(View.INVISIBLE);

        // The FilterAdapter inserts the placeholder at index 0 of this same list when its display
        // text is non-empty, so result grows by one.
        FilterAdapter adapter = new FilterAdapter(getContext(), result, new LocalizedItem(question.helperText, question.getHelperText()));
        etInput.setAdapter(adapter);

        // Counts the real options by leaving out the placeholder. For example, two server items
        // with helper text set give a list of three and options 2, so the dropdown opens.
        int options = result.size() - (TextUtils.isEmpty(question.helperText) ? 0 : 1);

        if (options == 1) {
            String option;

            if (TextUtils.isEmpty(question.helperText)) {
                option = result.get(0).getTranslated();
            } else {
                // With helper text, the placeholder sits at index 0, so the single real option is
                // at index 1.
                option = result.get(1).getTranslated();
            }

            // Only a differing text is filled in. isSelect is set first so the debounced watcher
            // does not report it again, and the listener gets selected=false, fromUser=true.
            if (!option.equals(etInput.getText().toString())) {
                isSelect = true;
                etInput.setText(option);
                if (onItemSelectedListener != null) {
                    onItemSelectedListener.onItemSelected(SearchableQuestion.this, etInput.getText().toString(), false, true);
                }
            }
        } else {
            // Several options, or none, open the dropdown with focus on the input.
            etInput.requestFocus();
            etInput.showDropDown();
        }
    }

    /**
     * Caches a row's text view in its tag so recycled rows skip the lookup.
     */
    static class ViewHolder {
        TextView textView;
    }

    /**
     * Serves the dropdown from its own lists instead of ArrayAdapter's storage, which the
     * constructor leaves empty: filteredItems once a filter has published, otherwise allItems.
     */
    static class FilterAdapter extends ArrayAdapter<LocalizedItem> {
        private List<LocalizedItem> allItems, filteredItems;
        private LocalizedItem placeholder;
        private Context context;

        Filter filter = new Filter() {

            @Override
            public String convertResultToString(Object resultValue) {
                // The text placed into the input on a pick is the item's display text, which is
                // the translation or, failing that, en.
                return resultValue.toString();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                // A null constraint yields an empty FilterResults, whose null values leave
                // filteredItems unchanged in publishResults.
                if (constraint != null) {
                    List<LocalizedItem> items;
                    // An empty constraint shows the full list, placeholder included.
                    if (TextUtils.isEmpty(constraint)) {
                        items = allItems;
                    } else {
                        items = new ArrayList<>();

                        // When non-empty, the placeholder leads every filtered list so it stays
                        // selectable. The loop skips its copy in allItems by comparing en strings.
                        if (!TextUtils.isEmpty(placeholder.getTranslated())) {
                            items.add(placeholder);
                        }
                        String str = constraint.toString().toLowerCase();

                        for (LocalizedItem s : allItems) {
                            if (s.en.equalsIgnoreCase(placeholder.en)) {
                                continue;
                            }

                            // Case-insensitive substring match on either language. For example,
                            // typing "ab" keeps an item whose en is "Abc".
                            if (s.en.toLowerCase().contains(str) || s.getTranslated().toLowerCase().contains(str)) {
                                items.add(s);
                            }
                        }
                    }

                    FilterResults filterResults = new FilterResults();
                    filterResults.values = items;
                    filterResults.count = items.size();
                    return filterResults;
                } else {
                    return new FilterResults();
                }
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.values != null) {
                    filteredItems = (List<LocalizedItem>) results.values;
                }
                if (results != null && results.count >= 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };

        public FilterAdapter(Context context, List<LocalizedItem> objects, LocalizedItem placeholder) {
            super(context, R.layout.spinner_item);
            this.context = context;
            this.allItems = objects;
            this.placeholder = placeholder;
            // Changes the caller's list itself, not a copy.
            if (!TextUtils.isEmpty(placeholder.getTranslated())) {
                allItems.add(0, placeholder);
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.spinner_item, parent, false);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String name = getItem(position).getTranslated();
            holder.textView.setText(name);
            // Rows whose display text matches the placeholder's, ignoring case, are drawn in
            // italics.
            if (name.equalsIgnoreCase(placeholder.getTranslated())) {
                holder.textView.setTypeface(null, Typeface.ITALIC);
            } else {
                holder.textView.setTypeface(null, Typeface.NORMAL);
            }
            return convertView;
        }

        @Override
        public int getCount() {
            // Until a filter publishes, the unfiltered list is used.
            return (filteredItems == null) ? allItems.size() : filteredItems.size();
        }

        @Override
        public LocalizedItem getItem(int position) {
            return (filteredItems == null) ? allItems.get(position) : filteredItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }
    }

    @Override
    protected void showError() {

    }

    @Override
    public void setSelectedOption(String answer) {
        // Before init has built the input, the answer is kept and applied there. Afterwards it is
        // written with the watcher detached so it is not reported as typing.
        if (etInput == null) {
            this.answer = answer;
        } else {
            etInput.removeTextChangedListener(this);
            etInput.setText(answer);
            etInput.addTextChangedListener(this);
        }
    }

    @Override
    public void reset() {
        super.reset();

        // Clearing isLoadedData makes the next focus load afresh. The text is emptied with the
        // watcher detached, so no report follows.
        isSelect = false;
        isLoadedData = false;
        etInput.removeTextChangedListener(this);
        etInput.setText("");
        imgSearch.setVisibility(View.INVISIBLE);
        etInput.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Text equal to the helper text is ignored entirely, with no icon change and no debounced
        // report.
        if (s.toString().equals(question.getHelperText())) {
            return;
        }
        if (TextUtils.isEmpty(s)) {
            imgSearch.setVisibility(View.INVISIBLE);
        } else {
            imgSearch.setVisibility(View.VISIBLE);
        }
        // Each edit restarts the quiet period. For example, edits at 0 and 300 ms post runs at 500
        // and 800 ms, and only the second, 500 ms after the last edit, passes the 490 ms check.
        lastChangedText = System.currentTimeMillis();
        etInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                onChangedText();
            }
        }, 500);
    }

    private void onChangedText() {
        // Reports the text as typed (selected=false, fromUser=false) only when no pick or fill set
        // isSelect and no edit arrived in the last 490 ms.
        if (!isSelect && (System.currentTimeMillis() - lastChangedText >= 490)) {
            // Was not call select event
            if (onItemSelectedListener != null) {
                onItemSelectedListener.onItemSelected(SearchableQuestion.this, etInput.getText().toString(), false, false);
            }
        }
        // Every run clears isSelect, including runs skipped because of a newer edit.
        isSelect = false;
    }
}

/*
 * Offers a fixed set of choices in a spinner for a single-select question. The constructor reads
 * the options into choices. createView shows them after an extra placeholder row at position 0
 * whose id is -1, so each spinner position is one more than that choice's index in choices.
 * Picking a real row replaces the answer with that choice's id and text and calls onAnswerChanged,
 * while picking the placeholder replaces it with an empty answer; in both cases the procedure's
 * formulas run again. updateView works the other way, finding the stored answer's text among the
 * choices.
 */
package com.ralbelor.procedure;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.model.Answer;
import com.ralbelor.model.HtmlChoice;
import com.ralbelor.model.Procedure;
import com.ralbelor.view.ReselectSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single select procedure element using {@code Spinner}
 */
public class DropdownElement extends ProcedureElement implements AdapterView.OnItemSelectedListener {
	
	private ReselectSpinner mSpinner;
	private CustomAdapter mSpinnerAdapter;
	/**
	 * Options in JSON order, without the placeholder row.
	 */
	private HtmlChoice[] choices;
	
	protected DropdownElement(Context context, Procedure pro, JSONObject questionJSON) throws JSONException {
		super(context, pro, questionJSON);

		// options, and each option's id and text, are required and throw JSONException when
		// absent; a null html becomes an empty string, and languages may be missing.
		JSONArray array = questionJSON.getJSONArray("options");
		choices = new HtmlChoice[array.length()];
		for (int i = 0; i < array.length(); i++) {
			JSONObject tmp = array.getJSONObject(i);
			String html = tmp.isNull("html") ? "" : tmp.getString("html");
			HtmlChoice choice = new HtmlChoice(tmp.getInt("id"),
					html,
					tmp.getString("text"),
					tmp.optJSONArray("languages"));
			choices[i] = choice;
		}
	}

	@Override
	protected View createView() {
		mSpinner = new ReselectSpinner(mContext);

		// Copies the array so that the placeholder goes only into the adapter's list and not into
		// choices.
		List<HtmlChoice> choices = new ArrayList<>(Arrays.asList(this.choices));
		HtmlChoice tmp = new HtmlChoice(-1, "", mContext.getString(R.string.choose_option), null);
		choices.add(0, tmp);

		mSpinnerAdapter = new CustomAdapter(mContext, choices);
		mSpinner.setAdapter(mSpinnerAdapter);
		mSpinner.setOnItemSelectedEvenIfUnchangedListener(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mSpinner.setLayoutParams(params);
		mSpinner.setEnabled(!viewOnly);
		return encapsulateQuestion(mSpinner);
	}

	@Override
	public void updateView() {
		try {
			// Matches by text, not by id; if several choices share a text, the last one wins
			// because the loop does not stop, and the +1 skips the placeholder. An exception is
			// printed and leaves the selection unchanged.
			for (int i = 0; i < choices.length; i++) {
				if (this.answer.getAnswer().equals(choices[i].getText())) {
					mSpinner.setSelection(i + 1);
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}

	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// pos indexes the adapter's list, so position 0 is the placeholder.
		HtmlChoice tmp = mSpinnerAdapter.getData().get(pos);
		if(tmp.getId() == -1){
			// Choosing the placeholder resets the answer without calling onAnswerChanged.
			this.answer = new Answer(procedureManager);
		} else {
			this.answer = new Answer(tmp.getId(), tmp.getText(), procedureManager);
			onAnswerChanged();
		}
		procedureManager.calculateFormula();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

	/**
	 * Renders both the closed spinner and its open list from dropdown_spinner_row, and keeps the
	 * text view in a ViewHolder stored as the tag of recycled rows.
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
	        View row = convertView;
	        ViewHolder holder;

	        if (row == null) {
	            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            row = inflater.inflate(R.layout.dropdown_spinner_row, parent, false);
	            holder = new ViewHolder();
	            holder.textView = row.findViewById(R.id.single_select_text);
	            // Only rows in the open list wrap onto several lines.
	            holder.textView.setSingleLine(false);
				setTextSize(holder.textView);
	            row.setTag(holder);

	        } else {
	            holder = (ViewHolder)row.getTag();
	        }
	        // Styling runs on every bind because a recycled row may last have shown the
	        // placeholder.
	        updateSpinner(holder.textView, position != 0);
			holder.textView.setText(data.get(position).getTranslatedText());
	        return row;
	    }

	    // The placeholder row at position 0 is shown greyed and italic
	    private void updateSpinner(TextView textView, boolean isValidAnswer) {
			if(!isValidAnswer){
				textView.setTextColor(Color.GRAY);
				textView.setTypeface(null, Typeface.ITALIC);
			} else {
				textView.setTextColor(Color.BLACK);
				textView.setTypeface(null, Typeface.NORMAL);
			}
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View row = convertView;
	        ViewHolder holder;
	        if (row == null) {
	            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            row = inflater.inflate(R.layout.dropdown_spinner_row, parent, false);
	            holder = new ViewHolder();
	            holder.textView = row.findViewById(R.id.single_select_text);
				setTextSize(holder.textView);
	            row.setTag(holder);
	        } else {
	            holder = (ViewHolder)row.getTag();
	        }
			updateSpinner(holder.textView, position != 0);

	        holder.textView.setText(data.get(position).getTranslatedText());
	        return row;
	    }

		public List<HtmlChoice> getData() {
			return data;
		}

		class ViewHolder {
	        TextView textView;
	    }
	}
}

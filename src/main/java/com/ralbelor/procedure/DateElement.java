/*
 * Date-answer question: a button shows the chosen date and opens a DatePickerDialog. Picking a
 * date stores it in the answer as "MM-dd-yyyy" and shows it in the app's date format. createView
 * builds the formats, the button and the dialog, so it must run before updateView or onDateSet.
 * updateView re-reads the stored answer and updates the button text and the dialog.
 */
package com.ralbelor.procedure;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.model.Procedure;
import com.ralbelor.util.DateUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DateElement extends ProcedureElement implements View.OnClickListener,
		DatePickerDialog.OnDateSetListener {

	private Button pickerButton;
	private DatePickerDialog dialog;
	private DateFormat answerFormat;
	private DateFormat humanFormat;
	private Date date;

	public DateElement(final Context context, final Procedure procedure, final JSONObject jsonQDE) throws JSONException {
		super(context, procedure, jsonQDE);
	}

	@Override
	protected View createView() {
		answerFormat = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
		humanFormat = new SimpleDateFormat(ClickApplication.getDateFormat(), Locale.US);

		pickerButton = new Button(mContext);
		pickerButton.setOnClickListener(this);
		pickerButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		Date initialDate = date;
		if (initialDate == null) {
			initialDate = new Date();
		}
		// Date.getYear counts years from 1900, and getMonth is 0-based like the dialog's month
		// argument.
		dialog = new DatePickerDialog(mContext, this, initialDate.getYear() + 1900, initialDate.getMonth(), initialDate.getDate());

		return encapsulateQuestion(pickerButton);
	}

	@Override
	public void updateView() {
		if (answer != null && answerFormat != null) {
			try {
				// If the answer does not parse, the date is cleared and the button falls back to
				// the prompt.
				date = answerFormat.parse(answer.getAnswer().trim());
			} catch (ParseException e) {
				date = null;
			}
		}
		// With no answer object, the date is also cleared so an earlier selection is not shown.
		if(answer == null){
			date = null;
		}
		if (date != null) {
			pickerButton.setText(humanFormat.format(date));
			dialog.updateDate(date.getYear() + 1900, date.getMonth(), date.getDate());
		} else {
			Date currentDate = new Date();
			pickerButton.setText(R.string.choose_a_date);
			// Without a date, the dialog opens on today's date.
			dialog.updateDate(currentDate.getYear() + 1900, currentDate.getMonth(), currentDate.getDate());
		}
	}

	@Override
	public void onClick(final View v) {
		dialog.show();
	}

	@Override
	public void onDateSet(final DatePicker datePicker, final int year, final int month, final int day) {
		date = DateUtil.getDate(year, month, day);
		// The answer always uses the fixed US pattern, whatever the display format, so updateView
		// can parse it back. updateView then sets date again from this string.
		answer.setAnswer(answerFormat.format(date));
		updateView();
		dialog.dismiss();
	}

	@Override
	public boolean isInputQuestion() {
		return true;
	}
}

/*
 * Turns a procedure question into a date answer, or a date-and-time answer, picked from a dialog.
 * The constructor fixes the mode and the text patterns, and createView builds a button plus either
 * a DatePickerDialog or an AlertDialog that holds date and time pickers. updateView must run after
 * createView because it writes to that button and dialog. A pick goes from onDateSet or
 * positiveListener into the answer as answerFormat text, then through onPicked, which starts the
 * formula task for the note line and runs the date validators read in checkValidators. The field
 * date is shared by updateView, the validators and the error text.
 */
package com.ralbelor.procedure;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.model.Procedure;
import com.ralbelor.util.DateUtil;
import com.ralbelor.util.Util;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Date selection procedure element, supply date to user using DatePickerDialog
 */
public class DateTimeElement extends ProcedureElement implements View.OnClickListener,
		DatePickerDialog.OnDateSetListener {
	
	private Button pickerButton;
	/**
	 * Only one of dialog and dateTimeDialog is built, chosen by needShowTime; the other stays
	 * null.
	 */
	private DatePickerDialog dialog;
	private AlertDialog dateTimeDialog;
	
	/**
	 * Set only in date-and-time mode; positiveListener reads the user's pick from these two
	 * pickers.
	 */
	private DatePicker datePicker;
	private TimePicker timePicker;
	
	private boolean needShowTime;

	/**
	 * Last parsed or picked value; while it is null, validateDate skips every date validator.
	 */
	private Date date;
	/**
	 * Expression evaluated after each pick; when it is empty no formula task runs.
	 */
	private String formulaicNote;
	private List<DateValidator> dateValidators;
	/**
	 * Message from the first failing date validator; when set, getErrorMessage returns it instead
	 * of the base message.
	 */
	private String errorMessage;
	/**
	 * Both formats get the same pattern: answerFormat reads and writes stored answers, and
	 * humanFormat renders the button and dialog title.
	 */
	private DateFormat answerFormat;
	private DateFormat humanFormat;
	/**
	 * Kept so that a newer pick or onDestroy can cancel a run that is still pending.
	 */
	private CalculateFormulaTask calculateFormulaTask;
	private TextView tvNote;

	/**
	 * @param context
	 *            must be Activity instance, for showing DatePickerDialog
	 * @param questionType
	 *            "datetime" shows a time picker next to the date picker
	 */
	public DateTimeElement(Context context, Procedure pro, JSONObject questionObject, String questionType)
			throws JSONException {
		super(context, pro, questionObject);
		needShowTime = questionType.equals("datetime");
		formulaicNote = questionObject.optString("formulaic_note");
		String pattern = ClickApplication.getDateFormat();
		// With the " hh:mm a" suffix, a pick of 14:05 shows its time part as 02:05 PM; Locale.US
		// keeps the AM/PM markers in English.
		if(needShowTime){
			pattern = String.format("%s %s", pattern, "hh:mm a");
		}
		answerFormat = new SimpleDateFormat(pattern, Locale.US);
		humanFormat = new SimpleDateFormat(pattern, Locale.US);
	}

	@Override
	protected void checkValidators(JSONArray validate){
		super.checkValidators(validate);
		// Keeps only the entries that are arrays containing the name "date"; each becomes a
		// DateValidator for validateDate.
		dateValidators = new ArrayList<>();
		for(int i = 0; i < validate.length(); i++){
			JSONArray validator = validate.optJSONArray(i);
			if(validator !=null){
				for(int j = 0; j < validate.length(); j++){
					String name = validator.optString(j);
					if(name.equals("date")){
						dateValidators.add(new DateValidator(validator, ClickApplication.getDateFormat()));
						break;
					}
				}
			}
		}
	}

	@Override
	protected View createView() {
		pickerButton = new Button(mContext);
		pickerButton.setOnClickListener(this);
		pickerButton.setEnabled(!viewOnly);
		pickerButton.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The pickers start at the stored value, or at the current moment when nothing is stored
		// yet.
		Date tmDate = date;
		if (date == null) {
			tmDate = new Date();
		}
		if(!needShowTime) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(tmDate);
			dialog = new DatePickerDialog(mContext, this,
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			dialog.getDatePicker().setSpinnersShown(true);
		} else {
			View dateTimePickerView = View.inflate(mContext, R.layout.date_time_picker, null);
			datePicker = dateTimePickerView.findViewById(R.id.date_picker);
			timePicker = dateTimePickerView.findViewById(R.id.time_picker);

			dateTimeDialog = new AlertDialog.Builder(mContext)
					.setTitle(humanFormat.format(tmDate))
					.setPositiveButton("Set", positiveListener)
					.setNegativeButton("Cancel", negativeListener)
					.create();
			dateTimeDialog.setView(dateTimePickerView);
		}

		LinearLayout llLayout = new LinearLayout(mContext);
		llLayout.setOrientation(LinearLayout.VERTICAL);
		llLayout.addView(pickerButton);

		tvNote = new TextView(mContext);
		// Stays hidden until a formula run returns non-empty text.
		tvNote.setVisibility(View.GONE);
		tvNote.setGravity(Gravity.CENTER_HORIZONTAL);
		tvNote.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		tvNote.setTextColor(mContext.getResources().getColor(R.color.blue_bg));
		llLayout.addView(tvNote);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		llLayout.setLayoutParams(params);

		return encapsulateQuestion(llLayout);
	}

	@Override
	public void updateView() {
		// Reparses the stored answer text on every refresh, so date follows the answer even when a
		// listener has only written text.
		if (answer != null && answerFormat != null) {
			try {
				String answer = this.answer.getAnswer().trim();
				if(!TextUtils.isEmpty(answer)){
					// A first dash after index 3, as in yyyy-MM-dd text, selects that ISO form;
					// any other text, including text with no dash (indexOf gives -1), is read with
					// answerFormat.
					if(answer.indexOf('-') > 3){
						DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
						date = dateFormat.parse(answer);
					} else {
						date = answerFormat.parse(answer);
					}
				}
			} catch (ParseException e) {
				// Unparseable text clears date, so the button falls back to the prompt.
				date = null;
			}
		}
		// A null answer clears date; a non-null answer with blank text leaves the previous date in
		// place.
		if (answer == null) {
			this.date = null;
		}
		if (date != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			pickerButton.setText(humanFormat.format(date));

			if(!needShowTime){
				dialog.updateDate(calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));
			} else {
				dateTimeDialog.setTitle(humanFormat.format(date));
			}
		} else {
			// With no date, the button shows the prompt and the pickers reset to the current
			// moment.
			Date tmDate = new Date();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(tmDate);
			pickerButton.setText(R.string.choose_a_date);

			if(!needShowTime){
				dialog.updateDate(calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));
			} else {
				dateTimeDialog.setTitle(humanFormat.format(tmDate));
			}

		}
	}

	@Override
	public void populateAnswer(String answerStr) {
		// Stored values apply only until the user has picked; null is ignored.
		if(!this.isUserInput &&  answerStr != null){
			try {
				// Parses with the pattern that matches the shape of the text, then passes super
				// the value rewritten in answerFormat, so every stored answer shares one pattern.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getDateFormatFromAnswer(answerStr), Locale.US);
				Date date = simpleDateFormat.parse(answerStr);
				this.date = date;
				super.populateAnswer(answerFormat.format(date));
			} catch (Exception e){
				e.printStackTrace();
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		}
	}

	private String getDateFormatFromAnswer(String answerStr) {
		if(answerStr.indexOf('-') > 3){
			// ISO text containing a T is read with seconds, as yyyy-MM-dd'T'HH:mm:ss; without a T
			// it is read as a plain ISO date.
			if(answerStr.contains("T")){
				return "yyyy-MM-dd'T'HH:mm:ss";
			} else {
				return "yyyy-MM-dd";
			}
		} else {
			String format = ClickApplication.getDateFormat();
			// Text longer than 10 characters is taken to carry the " hh:mm a" time suffix.
			if(answerStr.length() > 10){
				format = String.format("%s %s", ClickApplication.getDateFormat(), "hh:mm a");
			}
			return format;
		}
	}

	@Override
	public void onClick(View v) {
		if(!needShowTime){
			dialog.show();
		} else {
			dateTimeDialog.show();
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// Marks the value as chosen by the user, so later populateAnswer calls no longer overwrite
		// it.
		isUserInput = true;
		Date date = DateUtil.getDate(year, monthOfYear, dayOfMonth);
		this.date = date;

		// The answer is written before updateView, which reparses it to refresh the button and the
		// dialog.
		String tmpAnswer = answerFormat.format(date);
		answer.setAnswer(tmpAnswer);
		updateView();
		dialog.dismiss();
		onPicked(tmpAnswer);
	}

	/** Runs the formula for the picked answer and validates it, for the date and the date-and-time dialogs alike. */
	private void onPicked(String tmpAnswer) {
		if (!TextUtils.isEmpty(formulaicNote)) {
			// Cancelling the earlier run stops an older, slower result from overwriting the note
			// for the newest pick, because a cancelled AsyncTask skips onPostExecute.
			if (calculateFormulaTask != null) {
				calculateFormulaTask.cancel(true);
			}
			calculateFormulaTask = new CalculateFormulaTask();
			calculateFormulaTask.execute(tmpAnswer);

		}
		// Cleared first so that an earlier validator message is not reported for the new value;
		// onAnswerChanged is called only when validation passes.
		errorMessage = null;
		if (validateDate()) {
			onAnswerChanged();
		}
	}

	private DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			isUserInput = true;

            // Months are zero-based in both DatePicker and GregorianCalendar, and getCurrentHour
            // runs from 0 to 23; seconds are left at zero.
            Calendar calendar = new GregorianCalendar(datePicker.getYear(),
                    datePicker.getMonth(),
                    datePicker.getDayOfMonth(),
                    timePicker.getCurrentHour(),
                    timePicker.getCurrentMinute());
			String tmpAnswer = answerFormat.format(calendar.getTime());
			// date is not assigned here; the updateView call below parses this text into date
			// before onPicked validates it.
			answer.setAnswer(tmpAnswer, false);

			updateView();
			dateTimeDialog.dismiss();
			onPicked(tmpAnswer);
		}
	};

	private DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dateTimeDialog.dismiss();
		}
	};

	/**
	 * @return false if the base validation or any date validator fails
	 */
	@Override
	public boolean validate() {
		if(!super.validate()){
			return false;
		}
		if (!validateDate()) {
			return false;
		}
		return true;
	}

	@Override
	public String getErrorMessage() {
		if(!TextUtils.isEmpty(errorMessage)){
			return errorMessage;
		}
		return super.getErrorMessage();
	}

	/**
	 * Stops at the first failing validator, turns the question text red and keeps that validator's
	 * message; when every check passes, the normal question colour comes back.
	 */
	private boolean validateDate() {
		boolean result = true;
		if(date !=null){
			if(dateValidators !=null && !dateValidators.isEmpty()){
				for(DateValidator validator : dateValidators){
					if(!validator.isValidate(date)){
						result = false;
						tvQuestion.setTextColor(mContext.getResources().getColor(R.color.red));
						errorMessage = validator.getErrorMessage();
						break;
					}
				}
			}
		}
		if(result){
			tvQuestion.setTextColor(mContext.getResources().getColor(R.color.procedure_text_color));
		}
		return result;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling here keeps a pending run from writing into tvNote after the element is
		// destroyed.
		releaseCalculateFormulaTask();
	}

	private void releaseCalculateFormulaTask() {
		if(calculateFormulaTask !=null){
			calculateFormulaTask.cancel(true);
			calculateFormulaTask = null;
		}
	}

	@Override
	public boolean isInputQuestion() {
		return true;
	}

	/**
	 * Built from an array with the name "date" at index 0, the operator at index 1 and the compare
	 * value at index 2; a shorter array leaves both null, and isValidate then returns true.
	 */
	static class DateValidator {
		private String operator;
		private String compareValue;
		private String dateFormat;

		public DateValidator(JSONArray array, String dateFormat){
			this.dateFormat = dateFormat;
			if(array.length() > 2){
				operator = array.optString(1);
				compareValue = array.optString(2);
			}
		}

		public boolean isValidate(Date date){
			if(!TextUtils.isEmpty(operator) && !TextUtils.isEmpty(compareValue)){
				long time = date.getTime();
				long compareTime = parseCompareValue();
				return compare(time, compareTime);
			} else {
				return true;
			}

		}

		/**
		 * An operator not in the switch fails every date.
		 */
		private boolean compare(long time, long compareTime) {
			switch (operator){
				case "==":
					return time == compareTime;
				case ">":
					return time > compareTime;
				case "<":
					return time < compareTime;
				case ">=":
					return time >= compareTime;
				case "<=":
					return time <= compareTime;
			}
			return false;
		}

		private long parseCompareValue() {
			// "today" means midnight at the start of the current local day, so ">= today" accepts
			// any time today.
			if(compareValue.equals("today")){
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				return cal.getTime().getTime();
			} else {
				Date date;
				if(compareValue.indexOf('-') > 3){
					date = tryParseDate(compareValue, "yyyy-MM-dd");
				} else {
					date = tryParseDate(compareValue, dateFormat);
				}
				if(date != null){
					return date.getTime();
				}
				// Unparseable text gives -1, one millisecond before the epoch, and the comparison
				// runs against that instant.
				return -1;
			}
		}

		private Date tryParseDate(String value, String dateFormat) {
			try {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.US);
				return simpleDateFormat.parse(value);
			} catch (Exception e){
				e.printStackTrace();
				return null;
			}
		}

		public String getErrorMessage() {
			if(TextUtils.isEmpty(operator) || TextUtils.isEmpty(compareValue)){
				return "Date is invalid";
			} else {
				// For operator ">" and value "today", the message reads "Date should be greater
				// than today".
				return String.format(Locale.ENGLISH, getErrorMessageFormat(), compareValue);
			}
		}

		private String getErrorMessageFormat() {
			switch (operator){
				case "==":
					return "Date should be equal to %s";
				case ">":
					return "Date should be greater than %s";
				case "<":
					return "Date should be less than %s";
				case ">=":
					return "Date should be greater than or equal to %s";
				case "<=":
					return "Date should be less than or equal to %s";
			}
			return "%s";
		}
	}

	/**
	 * Evaluates formulaicNote in the background with the picked text bound to the key "q" plus
	 * this question's id, then shows or hides the note on the main thread.
	 */
	private class CalculateFormulaTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			HashMap<String, String> replacements = new HashMap<>();
			String dateAnswer = params[0];
			replacements.put("q" + id, dateAnswer);
			try {

				return Util.evaluateJsExpression(procedureManager, formulaicNote, replacements);

			} catch (IOException e) {
				// An IOException gives an empty result, which hides the note.
				return "";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			tvNote.setText(result);
			if(!TextUtils.isEmpty(result)){
				tvNote.setVisibility(View.VISIBLE);
			} else {
				tvNote.setVisibility(View.GONE);
			}
		}
	}
}

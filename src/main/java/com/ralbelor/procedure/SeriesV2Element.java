/*
 * Builds a chain of dependent dropdown or searchable questions from a server "data_table" object,
 * optionally grouped into named sheets picked through a leading dropdown. The constructor parses
 * the questions, each sheet's question list and any language overrides, and builds one sub-page
 * per question, stored in the parent page's branchings under this element's id. createView either
 * shows the sheet selector or calls initQuestions directly; initQuestions builds the
 * SeriesQuestion views and starts loading only the first visible one. Each selection stores its
 * value in the shared data map keyed by question position, resets every later question and its
 * sub-page answer, and hands the map to the next visible question.
 */
package com.ralbelor.procedure;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralbelor.R;
import com.ralbelor.app.UserInfo;
import com.ralbelor.model.Answer;
import com.ralbelor.model.Procedure;
import com.ralbelor.view.DropDownQuestion;
import com.ralbelor.view.SearchableQuestion;
import com.ralbelor.view.SeriesQuestion;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeriesV2Element extends ProcedureElement implements SeriesQuestion.OnItemSelectedListener {

	public static final String LAST_QUESTION_SELECTED = "LAST_QUESTION_SELECTED";

	private LinearLayout container;
	private String sheetName;
	/**
	 * Selected values keyed by the String form of Question.position; initQuestions replaces it
	 * with a fresh map and it is passed to the next question as its pre-question data.
	 */
	public Map<String, String> data;
	private String filterTabText;
	public int searchId;
	/**
	 * One sub-page per entry of "questions", at the same index; an entry stays null when its
	 * ProcedurePage fails to parse.
	 */
	private ProcedurePage[] subPages;

	/**
	 * Maps each sheet name to the question texts it shows, in order; filled only when data_table
	 * has a "tabs" object.
	 */
	private Map<String, List<String>> tabs;
	private List<Question> questions;
	private List<SeriesQuestion> seriesQuestions;
	private List<String> sheetNames;
	private List<String> translatedSheetNames;
	private DropDownQuestion sheetNamesQuestion;

	protected SeriesV2Element(Context context,
							  Procedure procedure,
							  ProcedurePage page,
							  JSONObject serverJSON) throws JSONException {
		super(context, procedure, serverJSON);

		filterTabText = serverJSON.optString("filter_tab_text");

		JSONObject dataTable = serverJSON.optJSONObject("data_table");

		// data_table is dereferenced without a check, so the server JSON must contain it.
		searchId = dataTable.optInt("search_id");
		sheetNames = convertJsonArrayToArray(dataTable.optJSONArray("sheet_names"));
		tabs = new HashMap<>();
		JSONObject tabsJson = dataTable.optJSONObject("tabs");
		if (tabsJson != null) {
			for (String sheetName: sheetNames) {
				tabs.put(sheetName, convertJsonArrayToArray(tabsJson.optJSONArray(sheetName)));
			}
		}

		Gson gson = new GsonBuilder().create();
		questions = new ArrayList<>();

		JSONArray questionsArray = dataTable.optJSONArray("questions");
		if (questionsArray != null) {
			subPages = new ProcedurePage[questionsArray.length()];
			for (int i = 0; i < questionsArray.length(); i++) {

				// The same JSON object feeds both the Gson-mapped Question and the sub-page at
				// index i, which is how answers are later matched by id.
				Question question = gson.fromJson(questionsArray.getJSONObject(i).toString(), Question.class);
				questions.add(question);
				try {
					subPages[i] = new ProcedurePage(context, procedure, page, questionsArray.optJSONObject(i));
				} catch (ProcedureParseException e) {
					e.printStackTrace();
				}

			}
			// Assigns a fresh map holding only this element's sub-pages, keyed by this element's
			// id.
			page.branchings = new HashMap<>();
			page.branchings.put(this.id, this.subPages);
		}

		JSONArray langs = dataTable.optJSONArray("languages");
		if (langs != null) {
			for (int i = 0; i < langs.length(); i++) {
				JSONObject lang = langs.optJSONObject(i);
				// A matching entry overrides filterTabText even when it lacks one (optString then
				// gives ""), which makes createView skip the sheet selector.
				if (UserInfo.getLanguage().equalsIgnoreCase(lang.getString("lang"))) {
					filterTabText = lang.optString("filter_tab_text");
					translatedSheetNames = convertJsonArrayToArray(lang.optJSONArray("sheet_names"));
				}
			}
		}
	}

	/**
	 * Copies data so that the extra "filter_tab" key never enters the shared map; before any
	 * selection the result holds only the active sheet name.
	 */
	public String getSearchData() {
		Map<String, Object> data;
		if (this.data != null) {
			data = new HashMap<>(this.data);
		} else {
			data = new HashMap<>();
		}
		data.put("filter_tab", this.sheetName);

		return new Gson().toJson(data);
	}

	/**
	 * A null array gives an empty list, and optString turns non-string entries into text.
	 */
	private List<String> convertJsonArrayToArray(JSONArray jsonArray) {
		List<String> retValue = new ArrayList<>();

		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				retValue.add(jsonArray.optString(i));
			}
		}
		return retValue;
	}

	@Override
	protected int getLayoutOrientation() {
		return LinearLayout.VERTICAL;
	}

	@Override
	public void updateView() {

	}

	@Override
	protected View createView() {

		container = new LinearLayout(mContext);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setDividerDrawable(mContext
				.getResources()
				.getDrawable(
						R.drawable.divider_series_question));
		container.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
		// Example: one sheet shows its questions directly; three sheets with empty filter text
		// also use the first sheet; three sheets with text get a selector; no sheets show every
		// question with a null sheet name.
		if (sheetNames.size() == 1 || (TextUtils.isEmpty(filterTabText) && !sheetNames.isEmpty())) {
			initQuestions(sheetNames.get(0), true);
		} else if (!sheetNames.isEmpty()) {

			List<SeriesQuestion.LocalizedItem> options = new ArrayList<>();
			for (int i = 0; i < sheetNames.size(); i++) {
				String item = sheetNames.get(i);
				String translatedItem = null;
				// Translations are paired with sheet names by index; a missing one leaves the item
				// untranslated.
				if (translatedSheetNames != null && translatedSheetNames.size() > i) {
					translatedItem = translatedSheetNames.get(i);
				}
				options.add(new SeriesQuestion.LocalizedItem(item, translatedItem));
			}
			sheetNamesQuestion = new DropDownQuestion(mContext, this.filterTabText, null);
			sheetNamesQuestion.setOptions(options);
			sheetNamesQuestion.setOnItemSelectedListener(new SeriesQuestion.OnItemSelectedListener() {
				@Override
				public void onItemSelected(SeriesQuestion question, String value, boolean z, boolean b) {
					// Passing false skips restoring saved answers, since removeAllQuestions has
					// just cleared the sub-page answers of the previous sheet.
					initQuestions(value, false);
					answer.setAnswer(value);
				}

				@Override
				public void onNothingSelected(SeriesQuestion question) {
					answer.setAnswer("");
					removeAllQuestions();
				}
			});
			// The selector becomes the container's first child, which removeAllQuestions keeps.
			container.addView(sheetNamesQuestion, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		} else if (questions != null) {
			initQuestions(null, true);
		}


		return encapsulateQuestion(container);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (seriesQuestions != null) {
			for (SeriesQuestion question: seriesQuestions) {
				question.destroy();
			}
		}
	}

	private void initQuestions(String tabName, boolean setSubPagesAnswer) {
		this.sheetName = tabName;

		// Must run before data and seriesQuestions are replaced; on the first call seriesQuestions
		// is still null, so saved sub-page answers survive and can be restored below.
		removeAllQuestions();
		List<Question> questions = new ArrayList<>();

		if (tabName != null) {
			List<String> questionsOfTab = this.tabs.get(tabName);
			if (questionsOfTab != null) {
				// Questions are matched by their default text; the first match wins, unknown texts
				// are skipped, and order follows the sheet's list.
				for (String jsonQuestion : questionsOfTab) {
					for (Question question: this.questions) {
						if (jsonQuestion.equals(question.question)) {
							questions.add(question);
							break;
						}
					}
				}
			}
		} else {
			questions = this.questions;
		}


		data = new HashMap<>();
		seriesQuestions = new ArrayList<>();
		int position = 0;
		for (Question q: questions) {
			SeriesQuestion seriesQuestion;
			if (q.searchable) {
				seriesQuestion = new SearchableQuestion(mContext, q, sheetName);
			} else {
				seriesQuestion = new DropDownQuestion(mContext, q, sheetName);
			}

			// Restores the answer saved on the sub-page with the same id, stopping at the first
			// match.
			if (setSubPagesAnswer) {
				for (int i = 0; i < subPages.length; i++) {
					if (subPages[i] != null && subPages[i].element.id == q.id) {
						Answer answer = subPages[i].element.getAnswer();
						if (answer != null && !answer.getAnswer().isEmpty()) {
							seriesQuestion.setSelectedOption(answer.getAnswer());
						}
						break;
					}
				}
			}

			// Hidden questions are still created and take a position, but get no listener and no
			// place in the layout.
			if (!q.hidden) {
				seriesQuestion.setOnItemSelectedListener(this);
				container.addView(seriesQuestion, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}

			// Position is the index within this sheet's list, so with a hidden first question the
			// visible ones get keys "1" and "2".
			q.position = position++;
			seriesQuestions.add(seriesQuestion);
		}
		// Only the first visible question loads now; each later one loads when the one before it
		// is answered.
		for (SeriesQuestion question: seriesQuestions) {
			if (!question.question.hidden) {
				question.setPreQuestionsData(data);
				question.setRetryWhenError(true);
				question.loadData();
				break;
			}

		}
	}

	private void removeAllQuestions() {
		if (seriesQuestions != null) {
			for (SeriesQuestion question: seriesQuestions) {
				question.destroy();
			}
			if (this.subPages != null) {
				for (ProcedurePage subPage: this.subPages) {
					if (subPage != null) {
						subPage.element.answer.setAnswer("");
					}
				}
			}
		}

		// the first child is kept
		while (container.getChildCount() > 1) {
			container.removeViewAt(container.getChildCount() - 1);
		}
	}

	@Override
	public void onItemSelected(SeriesQuestion view, String selection, boolean validateAnswer, boolean ignoreBranching) {
		setAnswerForSubPage(view.question.id, selection);
		data.put(String.valueOf(view.question.position), selection);
		int position = seriesQuestions.indexOf(view) + 1;
		// Skips hidden questions to find the next one that can take input.
		while (position < seriesQuestions.size() && seriesQuestions.get(position).question.hidden) {
			position++;
		}

		if (position < seriesQuestions.size()) {
			for (int i = position; i < seriesQuestions.size(); i++) {
				String position_i = String.valueOf(seriesQuestions.get(i).question.position);
				if (data.containsKey(position_i)) {
					data.remove(position_i);
				}
				seriesQuestions.get(i).reset();
				setAnswerForSubPage(seriesQuestions.get(i).question.id, "");
			}

			SeriesQuestion question = seriesQuestions.get(position);
			question.setPreQuestionsData(data);
			// The next question only fetches its options when validateAnswer is true.
			if (validateAnswer) {
				question.loadData();
			}
			// The element stays unanswered while the chain is incomplete.
			answer.setAnswer("");
		} else {
			// Only with ignoreBranching does the last selection broadcast and become the element's
			// answer.
			if (ignoreBranching) {
				LocalBroadcastManager
						.getInstance(mContext)
						.sendBroadcast(new Intent(LAST_QUESTION_SELECTED));
				answer.setAnswer(selection);
			}
		}
	}

	@Override
	public void onNothingSelected(SeriesQuestion view) {
		String position = String.valueOf(view.question.position);
		if (data.containsKey(position)) {
			data.remove(position);
		}
		int index = seriesQuestions.indexOf(view) + 1;
		if (index < seriesQuestions.size()) {
			for (int i = index; i < seriesQuestions.size(); i++) {
				String position_i = String.valueOf(seriesQuestions.get(i).question.position);
				if (data.containsKey(position_i)) {
					data.remove(position_i);
				}
				seriesQuestions.get(i).reset();
				setAnswerForSubPage(seriesQuestions.get(i).question.id, "");
			}
		}
	}

	/**
	 * Filled by Gson from each question object; position is overwritten by initQuestions for the
	 * current sheet.
	 */
	public static class Question {
		public int id;
		public String question;
		@SerializedName("helper_text")
		public String helperText;
		@SerializedName("is_search_param")
		public boolean isSearchParam;
		@SerializedName("is_search_result")
		public boolean isSearchResult;
		public int position;
		public int index;
		@SerializedName("series_id")
		public int seriesId;

		public JsonArray languages;

		public String type;
		@SerializedName("search_id")
		public int searchId;

		public boolean searchable;
		public boolean hidden;

		/**
		 * Returns the "text" of the language entry matching the user's language; any error, such
		 * as an entry without "lang", is caught and the default text returned.
		 */
		public String getQuestion() {
			try {
				if (languages != null) {
					for (int i = 0; i < languages.size(); i++) {
						JsonObject lang = languages.get(i).getAsJsonObject();
						if (lang != null && UserInfo.getLanguage().equalsIgnoreCase(lang.get("lang").getAsString())) {
							return lang.get("text").getAsString();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return question;
		}

		/**
		 * Unlike getQuestion, an empty translated helper text is skipped and the search continues
		 * before falling back to the default.
		 */
		public String getHelperText() {
			try {
				if (languages != null) {
					for (int i = 0; i < languages.size(); i++) {
						JsonObject lang = languages.get(i).getAsJsonObject();
						if (lang != null && UserInfo.getLanguage().equalsIgnoreCase(lang.get("lang").getAsString())) {
							String helperText = lang.get("helper_text").getAsString();
							if (!TextUtils.isEmpty(helperText)) {
								return helperText;
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return helperText;
		}


	}

	/**
	 * Sets the answer on the first sub-page whose element id matches; with no match nothing
	 * changes.
	 */
	private void setAnswerForSubPage(int id, String answer) {
		if (subPages != null) {
			for (ProcedurePage subPage : subPages) {
				if (subPage != null && subPage.element.id == id) {
					subPage.element.answer.setAnswer(answer);
					return;
				}
			}
		}
	}
}

/*
 * Renders each row of a table-style procedure element as a collapsible card. Up to three chosen
 * columns fill the card face, and tapping the card opens a two-column grid with the other columns.
 * The constructor turns the comma-separated, 1-based "displayed_order" setting into 0-based column
 * indices. bindData fills the card face and stores the parsed answer map as the grid's tag. The
 * grid adapter is built from that tag, either by the click handler on the first expand or by a
 * rebind after the item changed.
 */
package com.ralbelor.procedure;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.db.model.Questionnaire;
import com.ralbelor.model.Column;
import com.ralbelor.model.Procedure;
import com.ralbelor.util.DateUtil;
import com.ralbelor.util.NumberUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BNDTableHeaderElement extends TableHeaderElement {
	private int[] displayedOrder;

	protected BNDTableHeaderElement(Context context, Procedure procedure, JSONObject jsonObject) throws JSONException {
		super(context, procedure, jsonObject);
		showHeader = false;
		horizontalScrollable = false;

		//Displayed order
		String order = jsonObject.optString("displayed_order");
		if (!TextUtils.isEmpty(order)) {
			String[] strings = order.split(",");
			displayedOrder = new int[strings.length];
			for (int i = 0; i < strings.length; i++) {
				// Entries are 1-based in the JSON, so "2,1,4" becomes {1,0,3}. A non-numeric entry
				// parses as 0 and becomes -1, which matches no column in bindData or
				// setExpandAdapter.
				displayedOrder[i] = NumberUtil.parseInt(strings[i], 0) -1;
			}
		} else {
			// With no setting, the first three columns are shown, or fewer if the table has fewer.
			// This relies on the super constructor having already filled columns.
			displayedOrder = new int[Math.min(3, columns.size())];
			for (int i = 0; i < displayedOrder.length; i++) {
				displayedOrder[i] = i;
			}
		}
	}

	/**
	 * The add button is a bold white "+" label on a square of add_button_height, and this element
	 * handles its clicks.
	 */
	@Override
	protected void createAddButton(LinearLayout lnlFooter) {
		TextView tvAdd = new TextView(mContext);
		tvAdd.setText("+");
		tvAdd.setGravity(Gravity.CENTER);
		tvAdd.setTextColor(Color.WHITE);
		tvAdd.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
		tvAdd.setTypeface(Typeface.DEFAULT_BOLD);
		tvAdd.setBackground(mContext.getResources().getDrawable(R.drawable.bg_add_button));
		tvAdd.setOnClickListener(this);
		int buttonSize = mContext.getResources().getDimensionPixelSize(R.dimen.add_button_height);
		LinearLayout.LayoutParams paraAdd = new LinearLayout.LayoutParams(buttonSize, buttonSize);
		paraAdd.topMargin = mContext.getResources().getDimensionPixelSize(R.dimen.margin16);
		lnlFooter.addView(tvAdd, paraAdd);
	}

	@Override
	protected View createItemView() {
		 final View view = LayoutInflater.from(mContext).inflate(R.layout.item_bnd_medication, itemContainer, false);
		 // Tapping the card toggles the grid. The adapter is created only on the first expand,
		 // from the answer map that bindData left in the grid's tag. The delete icon shows only
		 // while expanded; INVISIBLE keeps its space when the card is collapsed.
		 view.setOnClickListener((clickedView) -> {
			RecyclerView rcvItems = clickedView.findViewById(com.ralbelor.clickdermplus.R.id.rcvItems);
			if (rcvItems.getVisibility() == View.GONE) {
				rcvItems.setVisibility(View.VISIBLE);
				if (rcvItems.getAdapter() == null) {
					rcvItems.setLayoutManager(new GridLayoutManager(mContext, 2));
					setExpandAdapter(rcvItems, (HashMap<Integer, String>) rcvItems.getTag());
				}
				if(!viewOnly){
					view.findViewById(R.id.imgDelete).setVisibility(View.VISIBLE);
				}
			} else {
				rcvItems.setVisibility(View.GONE);
				if(!viewOnly) {
					view.findViewById(R.id.imgDelete).setVisibility(View.INVISIBLE);
				}
			}
		 });
		// In view-only mode both icons are removed, and the toggle's delete-icon changes are
		// skipped.
		if(viewOnly){
			view.findViewById(R.id.imgEdit).setVisibility(View.GONE);
			view.findViewById(R.id.imgDelete).setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	protected void bindData(View view, Questionnaire parentQuestionnaire, boolean itemChanged, boolean headerChanged) {
		view.setTag(parentQuestionnaire);
		HashMap<Integer, String> answerMap = parseData(parentQuestionnaire);

		// Returning here also skips tagging the grid and wiring the edit and delete icons.
		if (displayedOrder == null || displayedOrder.length == 0) {
			return;
		}
		int[] displayedValues = new int[]{R.id.value1, R.id.value2, R.id.value3};
		for (int j = 0; j < displayedOrder.length; j++) {
			int columnIndex = displayedOrder[j];
			// Only the first three entries have a TextView slot (value1 to value3). An index
			// outside the columns is skipped, and that slot keeps its previous text.
			if (columnIndex >= 0 && columnIndex < columns.size() && j < 3) {
				Column column = columns.get(columnIndex);
				TextView textView = view.findViewById(displayedValues[j]);
				if (textView != null) {
					String value = answerMap.get(column.getQuestionId());
					// Columns whose title contains "date" or "Date" are parsed with the timestamp
					// pattern. A value that parses is shown in the app's date format; any other
					// value is shown as stored.
					if (column.title.contains("date") || column.title.contains("Date")) {
						Date date = DateUtil.stringToDate(value, "yyyy-MM-dd'T'HH:mm:ssZ");
						if (date != null) {
							value = DateUtil.dateToString(date, ClickApplication.getDateFormat());
						}
					}
					textView.setText(value);

				}
			}
		}
		// setup Item which extracs from headers
		RecyclerView rcvExpand = view.findViewById(com.ralbelor.clickdermplus.R.id.rcvItems);
		// The map stays on the grid so the click handler can build the adapter later. If the item
		// changed and the grid was already built, the grid is rebuilt now so its content matches
		// the new answers.
		rcvExpand.setTag(answerMap);
		if (itemChanged && rcvExpand.getAdapter() != null) {
			setExpandAdapter(rcvExpand, answerMap);
		}

		if (!viewOnly) {
			// Edit hands this row's questionnaire to onAddNew, and delete hands it to
			// onDeletedItem.
			view.findViewById(R.id.imgEdit).setOnClickListener((imageView) -> {
				onAddNew(parentQuestionnaire);
			});
			view.findViewById(R.id.imgDelete).setOnClickListener((imageView) -> {
				onDeletedItem(parentQuestionnaire);
			});
		}
	}

	/**
	 * The grid lists, in column order, each column that is not on the card face and has a
	 * non-negative question id. Each entry pairs the column title with its answer, which is null
	 * if the column is unanswered. For example, with five columns and displayedOrder {0,2}, the
	 * grid shows columns 1, 3 and 4. The limit of 3 matches bindData's three slots, so a fourth
	 * displayed-order column still appears in the grid.
	 */
	private void setExpandAdapter(RecyclerView rcvExpand, HashMap<Integer, String> answerMap) {
		List<ExpendItem> expandChildList = new ArrayList<>();
		for (int i = 0; i < columns.size(); i++) {
			boolean remove = false;

			for (int j = 0; j < Math.min(displayedOrder.length, 3); j++) {
				if (i == displayedOrder[j]) {
					remove = true;
					break;
				}
			}
			Column column = columns.get(i);
			if (!remove && column.getQuestionId() >= 0) {
				expandChildList.add(new ExpendItem(column.getTitle(), answerMap.get(column.getQuestionId())));
			}
		}
		rcvExpand.setAdapter(new ExpandItemMedicationAdapter(expandChildList));
	}
}

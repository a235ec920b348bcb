/*
 * Shows glucose records passed in as a JSON list under the record extra, with a header row before
 * each new day. onCreate decodes the list, binds views, inserts header records into that list,
 * then gives it to BluetoothHistoryAdapter in a vertical RecyclerView. The back button only
 * finishes.
 */
package com.dalverex.rocheblelibrary.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.rocheblelibrary.R;
import com.dalverex.rocheblelibrary.model.GlucoseRecord;
import com.dalverex.rocheblelibrary.utils.DateUtils;
import com.dalverex.g6pdlibrary.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Shows the glucose record history passed in the intent, grouped by day.
 */
public class BluetoothHistoryActivity extends AppCompatActivity implements View.OnClickListener {

	private static final String TAG = BluetoothHistoryActivity.class.getSimpleName();

	private ImageView backBtn;
	private RecyclerView recyclerView;
	/**
	 * addHeader inserts group records into this same list, so later positions include headers.
	 */
	private ArrayList<GlucoseRecord> glucoseRecordAryList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		getIntentBundle();
		initView();
		initValue();
		initListener();
	}

	private void initListener() {
		backBtn.setOnClickListener(this);
	}

	private void getIntentBundle() {
		// The TypeToken lets Gson restore the generic ArrayList of GlucoseRecord written by
		// BluetoothActivity.
		String records = getIntent().getStringExtra("record");
		ArrayList<GlucoseRecord> list = new Gson().fromJson(records, new TypeToken<ArrayList<GlucoseRecord>>() {
		}.getType());
		glucoseRecordAryList = list;
	}

	private void initValue() {
		addHeader();
		initRecycleView();
	}

	private void initRecycleView() {
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		BluetoothHistoryAdapter adapter = new BluetoothHistoryAdapter(this);
		recyclerView.setAdapter(adapter);
		adapter.addAll(glucoseRecordAryList);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Inserts a group header record before the first record of each day.
	 */
	private void addHeader() {
		// Each record is compared with the previous one, so the same day after another day gets a
		// second header. Positions are shifted by headerCount, the headers placed before them,
		// because the second loop inserts in ascending order. Example: days A, A, B, C give
		// headers at 0, 3 and 5, ending as H A A H B H C. An empty list gets none.
		List<Integer> headerIndex = new ArrayList<>();
		int headerCount = 0;
		Calendar calendar = null;
		for (int index = 0; index < glucoseRecordAryList.size(); index++) {
			GlucoseRecord glucoseRecord = glucoseRecordAryList.get(index);
			if (calendar != null && !DateUtils.isSameDay(calendar, glucoseRecord.getTime())) {
				headerIndex.add(index + headerCount);
				headerCount++;
			} else if (index == 0) {
				headerIndex.add(index);
				headerCount++;
			}
			calendar = glucoseRecord.getTime();
		}

		for (int index = 0; index < headerIndex.size(); index++) {
			Integer position = headerIndex.get(index);
			LogUtils.debug(TAG, "header__" + position);
			// Header rows are empty records marked with setGroup(true).
			GlucoseRecord glucoseRecord = new GlucoseRecord();
			glucoseRecord.setGroup(true);
			glucoseRecordAryList.add(position, glucoseRecord);
		}
	}

	private void initView() {
		recyclerView = (RecyclerView) findViewById(R.id.recycleview);
		backBtn = (ImageView) findViewById(R.id.back_button);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == backBtn.getId()) {
			this.finish();
		}
	}
}

/*
 * Screen listing G6PD history records. It parses a JSON array of G6PDModel from the "RECORD"
 * intent extra with Gson. It then inserts a group entry in front of each day's first record and
 * hands the list to BluetoothHistoryAdapter. The back button closes the screen.
 */
package com.dalverex.g6pdlibrary;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.g6pdlibrary.model.G6PDModel;
import com.dalverex.g6pdlibrary.utils.DateUtils;
import com.dalverex.g6pdlibrary.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ClassicBluetoothHistoryActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "ClassicBluetoothHistoryActivity";
    private RecyclerView recyclerView;
    private ArrayList<G6PDModel> g6PDRecordAryList;
    private ImageView backBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_g6pd_history);
        // Must run first, because addHeader and initRecycleView both read g6PDRecordAryList.
        getIntentBundle();
        initView();
        initValue();
        initListener();
    }

    private void initListener() {
        backBtn.setOnClickListener(this);
    }

    private void getIntentBundle() {
        String records = getIntent().getStringExtra("RECORD");
        Gson gson = new Gson();
        // The TypeToken carries the generic list type, so Gson builds G6PDModel elements instead
        // of generic maps.
        g6PDRecordAryList = (ArrayList<G6PDModel>) gson.fromJson(records, new TypeToken<ArrayList<G6PDModel>>() {
        }.getType());
    }


    private void initValue() {
        // Headers are inserted before the adapter receives the list, because the adapter treats
        // group entries as its header rows.
        addHeader();
        initRecycleView();
    }

    private void initRecycleView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        BluetoothHistoryAdapter bluetoothHistoryAdapter = new BluetoothHistoryAdapter(this);
        recyclerView.setAdapter(bluetoothHistoryAdapter);
        bluetoothHistoryAdapter.addAll(g6PDRecordAryList);
        // Needed because addAll on the adapter does not notify the RecyclerView itself.
        bluetoothHistoryAdapter.notifyDataSetChanged();

    }

    // Inserts a group entry before the first record of each day; positions account for earlier inserts
    private void addHeader() {
        List<Integer> headerPosition = new ArrayList<Integer>();
        int count = 0;
        Calendar prevCal = null;
        for (int i = 0; i < g6PDRecordAryList.size(); i++) {
            G6PDModel itemMap = g6PDRecordAryList.get(i);
            if (prevCal != null) {
                // Example: records on days A, A, B, C get headers at 0, 2+1=3 and 3+2=5, which
                // gives H A A H B H C.
                if (!DateUtils.isSameDay(prevCal, DateUtils.transferStringToCalendar(itemMap.getUpdatedTime()))) {
                    headerPosition.add(i + count);
                    count = count + 1;
                }
            } else {
                // prevCal is null only on the first pass, so the first record always gets a header
                // at 0.
                if (i == 0) {
                    headerPosition.add(i);
                    count = count + 1;

                }
            }
            prevCal = DateUtils.transferStringToCalendar(itemMap.getUpdatedTime());
        }

        // Inserting in ascending order is required, because each stored position already counts
        // the headers inserted before it.
        for (int i = 0; i < headerPosition.size(); i++) {
            Integer position = headerPosition.get(i);
            LogUtils.debug(TAG, "header__" + position);
            // An empty model with only the group flag set; the adapter takes its date from the
            // following record.
            G6PDModel g6PDEntity = new G6PDModel();
            g6PDEntity.setGroup(true);
            g6PDRecordAryList.add(position, g6PDEntity);
        }
    }

    private void initView() {
        recyclerView = findViewById(R.id.recycleview);
        backBtn = findViewById(R.id.back_button);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == backBtn.getId()) {
            finish();
        }
    }
}

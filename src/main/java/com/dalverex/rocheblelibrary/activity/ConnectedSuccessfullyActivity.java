/*
 * Shows a confirmation screen. Its done button opens BluetoothActivity for a result and passes
 * along the allRecords flag this screen received. When that result comes back, the screen relays
 * it to its own caller. A cancel is passed on as it is. A success is parsed from JSON and written
 * into a new intent that holds either the record list or the single record, chosen by the flag.
 */
package com.dalverex.rocheblelibrary.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.dalverex.rocheblelibrary.R;
import com.dalverex.rocheblelibrary.model.GlucoseRecord;
import com.dalverex.g6pdlibrary.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ConnectedSuccessfullyActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView backBtn;
    private AppCompatButton doneBtn;

    /**
     * This is read once from the launching intent and defaults to false. On success it decides
     * which of the two JSON extras is forwarded.
     */
    private boolean allRecords;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected_successfully);
        getIntentValue();
        initViews();
        initValue();
        initListener();
    }

    private void getIntentValue() {
        allRecords = getIntent().getBooleanExtra("allRecords",false);
    }

    private void initListener() {
        doneBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
    }

    private void initViews() {
        backBtn = findViewById(R.id.back_button);
        doneBtn = findViewById(R.id.done);
    }

    private void initValue() {
    }

    /**
     * The back button finishes without setting a result, so the caller receives RESULT_CANCELED.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_button){
            finish();
        }else if (v.getId() == R.id.done){
            Intent intent = new Intent();
            intent.putExtra("allRecords", allRecords);
            intent.setClass(ConnectedSuccessfullyActivity.this,BluetoothActivity.class);

            startActivityForResult(intent, 3);
        }
    }

    /**
     * The request code is not checked. Any result code other than OK or CANCELED leaves this
     * screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.debug(resultCode,requestCode,data);
        if (resultCode == RESULT_OK) {
            passDataToMain(data);
        } else if (resultCode == RESULT_CANCELED) {
            setResult(resultCode);
            finish();
        }
    }

    private void passDataToMain(@Nullable Intent data) {
        Intent intent = new Intent();

        String jsonRecords = data.getStringExtra("records");
        String jsonRecord = data.getStringExtra("record");

        Gson gson = new Gson();

        Type listType = new TypeToken<ArrayList<GlucoseRecord>>(){}.getType();
        Type record = new TypeToken<GlucoseRecord>(){}.getType();

        ArrayList<GlucoseRecord> recordsList = gson.fromJson(jsonRecords, listType);
        GlucoseRecord recordModel = gson.fromJson(jsonRecord,record);

        // With allRecords set, an empty or missing list still returns RESULT_OK, but with no
        // "records" extra. Without the flag, a missing record is written by Gson as the text
        // "null".
        if (allRecords) {
            if (recordsList != null && recordsList.size() > 0) {
                intent.putExtra("records", gson.toJson(recordsList));
            }
        } else {
            intent.putExtra("record", gson.toJson(recordModel));
        }

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

}

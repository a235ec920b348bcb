/*
 * Drives the step after a meter is found. The next button asks BleManager to connect to the MAC
 * address from the intent and reveals a bottom panel, and a registered listener waits for
 * bond-state callbacks. On the first bonded report, the screen hides the panel and opens
 * ConnectedSuccessfullyActivity for a result, passing on the allRecords flag. Results that come
 * back are relayed to this screen's caller: a success is re-encoded as JSON and a cancel is passed
 * through. The back key also finishes with RESULT_CANCELED.
 */
package com.dalverex.rocheblelibrary.activity;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.dalverex.rocheblelibrary.BleManager;
import com.dalverex.rocheblelibrary.R;
import com.dalverex.rocheblelibrary.model.GlucoseRecord;
import com.dalverex.g6pdlibrary.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MeterFoundActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView backBtn;
    private AppCompatButton nextBtn;
    private LinearLayout bottom;

    private String macAddress;
    /**
     * Guards against reacting twice. Once it is set, later callbacks that report the bonded state
     * no longer open a second screen.
     */
    private boolean bonded;
    private boolean allRecords;
    /**
     * Assigned in initValue. initListener registers the callback on it, so it must exist before
     * that call.
     */
    private BleManager bleManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meter_found);
        // The order matters here. initListener uses the views and bleManager, so initViews and
        // initValue must run before it.
        getIntentValue();
        initViews();
        initValue();
        initListener();
    }

    private void getIntentValue() {
        allRecords = getIntent().getBooleanExtra("allRecords", false);
        macAddress = getIntent().getStringExtra("macAddress");
    }

    private void initListener() {
        nextBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        // Only bond-state changes drive the flow. The other callbacks are empty or only log.
        bleManager.setOnDeviceFoundListener(new BleManager.OnBluetoothManagerListener() {
            @Override
            public void onBonded() {
                LogUtils.debug("onBonded");
            }

            @Override
            public void onScanResult(BluetoothDevice device, String macId, int rssi, BluetoothDevice bluetoothDevice) {

            }

            @Override
            public void connectedStateChange(int connectedState, int newState, int bondState) {
                LogUtils.debug(connectedState, newState, bondState);

                if (!bonded && bondState == 12) {
                    // 12 is the bonded state
                    bonded = true;
                    // Hides the panel that was made visible when the connection was requested.
                    bottom.setVisibility(View.GONE);
                    //after a bonding new intent open
                    Intent intent = new Intent();
                    intent.putExtra("allRecords", allRecords);
                    intent.setClass(MeterFoundActivity.this, ConnectedSuccessfullyActivity.class);
                    startActivityForResult(intent, 3);
                }
            }

            @Override
            public void showProgress(boolean flag) {

            }

            @Override
            public void hasError() {

            }

            @Override
            public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {

            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {

            }

            @Override
            public void onScanFailed(int errorCode, String error) {

            }
        });
    }

    private void initValue() {
        bleManager = BleManager.getInstance(this);
    }

    private void initViews() {
        backBtn = findViewById(R.id.back_button);
        nextBtn = findViewById(R.id.next);
        bottom = findViewById(R.id.bottom);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_button) {
            finish();
        } else if (v.getId() == R.id.next) {
            // Passes this activity's class name along with the address. The panel becomes visible
            // right after the request, before any bond is reported.
            bleManager.connect(macAddress, MeterFoundActivity.class.getName());
            bottom.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.debug(resultCode, requestCode, data);
        // The request code is not checked. Result codes other than OK or CANCELED leave this
        // screen open.
        if (resultCode == RESULT_OK) {
            passDataToMain(data);
        } else if (resultCode == RESULT_CANCELED) {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press is routed here. Repeats from a held key fall
        // through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            onBackPressed();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Sends the same cancel result that the header back button produces by finishing without
        // setting one.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void passDataToMain(@Nullable Intent data) {
        Intent intent = new Intent();

        String jsonRecords = data.getStringExtra("records");
        String jsonRecord = data.getStringExtra("record");

        Gson gson = new Gson();

        Type listType = new TypeToken<ArrayList<GlucoseRecord>>() {
        }.getType();
        Type record = new TypeToken<GlucoseRecord>() {
        }.getType();

        ArrayList<GlucoseRecord> recordsList = gson.fromJson(jsonRecords, listType);
        GlucoseRecord recordModel = gson.fromJson(jsonRecord, record);

        // Uses the same selection as the downstream screen. With allRecords set, an empty or
        // missing list yields RESULT_OK with no extra. Otherwise the single record is forwarded,
        // written as the text "null" when it is absent.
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

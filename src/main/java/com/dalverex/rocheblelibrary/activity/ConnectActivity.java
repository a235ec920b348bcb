/*
 * Lets the user pick a glucose meter over Bluetooth LE and hands its readings back to the caller
 * as JSON. onCreate reads the allRecords flag, builds the device list and asks BleManager whether
 * BLE is supported and enabled, requesting enablement if needed. onPostResume then checks location
 * permission and either scans or reconnects to a device already seen. A scanned device that is
 * already bonded goes straight to BluetoothActivity, while unbonded devices are listed and a tap
 * opens MeterFoundActivity. Both child activities report back under request code 3, and their
 * cancel or readings are passed on to this activity's caller.
 */
package com.dalverex.rocheblelibrary.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.rocheblelibrary.BleManager;
import com.dalverex.rocheblelibrary.R;
import com.dalverex.rocheblelibrary.model.GlucoseRecord;
import com.dalverex.rocheblelibrary.utils.DialogUtils;
import com.dalverex.rocheblelibrary.utils.ForegroundCheckTask;
import com.dalverex.g6pdlibrary.utils.LogUtils;
import com.dalverex.g6pdlibrary.utils.SharedPrefsUtils;
import com.dalverex.g6pdlibrary.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class ConnectActivity extends AppCompatActivity implements View.OnClickListener {

    private final String TAG = BluetoothActivity.class.getSimpleName();
    private ImageView backButton;
    private RecyclerView recyclerView;
    private ConnectAdapter connectAdapter;
    /**
     * The last device reported by the scan. Once set, scanOrConnectDevice connects to its address
     * instead of scanning, and repeat results for it are ignored.
     */
    private BluetoothDevice mBluetoothDevice;
    private BleManager bleManager;

    /**
     * Both flags gate scanning in onPostResume; only isBluetoothEnable is refreshed later, when
     * the enable request returns.
     */
    private boolean isBluetoothEnable;
    private boolean isSupportBLE;

    private LinearLayout progressbarBottom;
    /**
     * Taken from the caller's allRecords extra and forwarded to child activities; it also decides
     * whether passDataToMain returns a list or a single record.
     */
    private boolean allRecords;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        // Order matters: views are looked up first because initValue and initListener use them,
        // and initValue creates bleManager before initListener registers a listener on it.
        initViews();
        getIntentValue();
        initValue();
        initListener();
    }

    private void getIntentValue() {
        allRecords = getIntent().getBooleanExtra("allRecords", false);
    }

    private void initViews() {
        backButton = findViewById(R.id.back_button);
        recyclerView = findViewById(R.id.recycleview);
        progressbarBottom = findViewById(R.id.bottom);
    }

    private void initValue() {

        if (connectAdapter == null) {
            // The tap opens the device of the tapped row.
            connectAdapter = new ConnectAdapter(this, new ConnectAdapter.OnClickListener() {
                @Override
                public void onClick(int position) {

                    Intent intent = new Intent();
                    intent.putExtra("allRecords", allRecords);
                    // The position comes from the tapped row holder and is resolved to a device
                    // through getDevice.
                    intent.putExtra("macAddress", connectAdapter.getDevice(position).getAddress());
                    intent.setClass(ConnectActivity.this, MeterFoundActivity.class);
                    startActivityForResult(intent, 3);
                }
            });
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(connectAdapter);

        // Support and enable state are read once here; only the enable flag is updated afterwards,
        // in onActivityResult.
        bleManager = BleManager.getInstance(this);

        bleManager.init(this);
        isSupportBLE = bleManager.isSupportBle(this);
        isBluetoothEnable = bleManager.isBlueEnable();


        // Unsupported BLE only shows a toast, and onPostResume then never scans. After the enable
        // request (code 2), onActivityResult re-reads isBluetoothEnable and onPostResume then
        // checks the permission and scans.
        if (!isSupportBLE) {
            ToastUtils.showTextShort(this, getResources().getString(R.string.message_ble_not_support));
        } else if (!isBluetoothEnable) {

            //request for bluetooth enable
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, 2);
        }
    }

    private void initListener() {
        backButton.setOnClickListener(this);

        bleManager.setOnDeviceFoundListener(new BleManager.OnBluetoothManagerListener() {
            @Override
            public void onScanResult(BluetoothDevice device_, String deviceName, int rssi, BluetoothDevice bluetoothDevice) {

                LogUtils.debug(TAG, "onScanResult " + deviceName, "rssi " + rssi);

                // Ignores repeat results for the device already handled, so one device does not
                // start a second activity or add a second row.
                if (mBluetoothDevice != null && device_.getAddress().equals(mBluetoothDevice.getAddress()))
                    return;

                // Stores the name under device_name, overwriting any earlier value, whether or not
                // the device is bonded.
                SharedPrefsUtils.setStringPreference(ConnectActivity.this, "device_name", deviceName);
                mBluetoothDevice = device_;

                // A bonded device skips the list: BluetoothActivity is started directly under
                // request code 3, with no macAddress extra.
                if (bleManager.checkIfDeviceBounded(mBluetoothDevice)) {

                    Intent intent = new Intent();
                    intent.setClass(ConnectActivity.this, BluetoothActivity.class);
                    intent.putExtra("allRecords", allRecords);
                    startActivityForResult(intent, 3);
                } else {

                    // For an unbonded device the progress area is hidden and the list shown;
                    // ConnectAdapter skips it if a device with the same name is already listed.
                    progressbarBottom.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    connectAdapter.addModel(mBluetoothDevice);
                }


            }

            @Override
            public void onScanFailed(int errorCode, String errorString) {
                LogUtils.debug(TAG, "onScanFailed ", errorCode, errorString);
                // Every scan failure shows the pairing-failed message, whatever the error code.
                DialogUtils.showDialogWithMessage(ConnectActivity.this, getResources().getString(R.string.message_pair_failed));
            }

            @Override
            public void showProgress(boolean visible) {
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {

                for (int i = 0; i < results.size(); i++) {
                    ScanResult result = results.get(i);
                    LogUtils.debug(TAG, "onBatchScanResults " + results.size() + " " + result.getDevice().getName());
                }
            }

            @Override
            public void hasError() {
            }

            @Override
            public void onBonded() {
            }

            @Override
            public void connectedStateChange(int oldState, int newState, int errorString) {
            }


            @Override
            public void onCharacteristicChanged(BluetoothGattCharacteristic chat) {

            }
        });
    }


    @Override
    public void onClick(View v) {

        if (v.getId() == backButton.getId()) { // press back button
            finishActivity(RESULT_CANCELED);
        }
    }

    @Override
    public void finishActivity(int result) {

        LogUtils.debug(TAG);
        setResult(result, new Intent());
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first key-down of a held back key is handled, so holding the key does not call
        // onBackPressed again.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        finishActivity(RESULT_CANCELED);
    }

    private void startScan() {
        bleManager.scanLeDevice();
    }


    @Override
    protected void onPostResume() {
        super.onPostResume();
        LogUtils.debug(TAG, "onPostResume ", bleManager.checkIfConnected());
        // Scanning needs both BLE support and an enabled adapter. On API 23 and above it also
        // needs the location permission, and a failed check only starts the permission request.
        if (isBluetoothEnable && isSupportBLE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (checkPermission()) {
                    scanOrConnectDevice();
                }
            } else {
                scanOrConnectDevice();
            }
        }
    }


    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkPermission() {

        // The request uses code 0, which is the only code onRequestPermissionsResult acts on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            LogUtils.debug(TAG, "== requestPermissions: ");

            int locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (locationPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        0);

                return false;
            } else {

                return true;
            }
        } else {
            return true;
        }

    }

    private void scanOrConnectDevice() {

        // Already connected means nothing to do. Otherwise an activity that has not seen a device
        // scans, and one that has reconnects to it by address.
        if (bleManager.checkIfConnected() == BluetoothProfile.STATE_CONNECTED) {
        } else {
            if (mBluetoothDevice == null) {

                bleManager.scanLeDevice();
            } else {
                bleManager.connect(mBluetoothDevice.getAddress(), "scanOrConnectDevice");
            }
        }
    }


    @Override
    protected void onStop() {
        super.onStop();

        boolean foreground = false;
        try {
            // get() waits on this thread for the task's result; if it throws, foreground stays
            // false and the device is disconnected.
            foreground = new ForegroundCheckTask().execute(this).get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        LogUtils.debug(TAG, "onStop " + foreground);

        // Disconnects only when the check reports that the app is not in the foreground.
        if (!foreground) {
            bleManager.disconnect();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.debug(TAG, "onDestroy");
        bleManager.onDestroy(this);
    }

    @SuppressLint("SwitchIntDef")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only results of the location request (code 0) are handled, and an empty result array, as
        // when the request is interrupted, is ignored.
        if (grantResults.length <= 0 || requestCode != 0) {
            return;
        }
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(permissions[i]);
            }
        }
    }

    private void onPermissionGranted(String permission) {

        String mod = permission;

        // A fine-location grant checks GPS before scanning; a coarse-location grant takes no
        // action here.
        switch (mod) {
            case Manifest.permission.ACCESS_FINE_LOCATION:

                if (Build.VERSION.SDK_INT >= 23 && !checkGPSIsOpen()) {
                    // With GPS off, a dialog that cannot be dismissed either finishes the activity
                    // or opens location settings under request code 1. That result restarts the
                    // scan if GPS is on by then.
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notifyTitle)
                            .setMessage(R.string.gpsNotifyMsg)
                            .setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                            .setPositiveButton(R.string.setting,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(
                                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            startActivityForResult(intent, 1);
                                        }
                                    })

                            .setCancelable(false)
                            .show();
                } else {
                    startScan();
                }
                break;
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                break;
        }
    }

    private boolean checkGPSIsOpen() {
        boolean isOpen;
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A missing location service counts as GPS off.
        if (locationManager == null)
            return false;
        isOpen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return isOpen;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.debug(resultCode, requestCode, data);
        // Request codes are 1 for location settings, 2 for the Bluetooth enable request and 3 for
        // BluetoothActivity or MeterFoundActivity.
        if (requestCode == 1) {
            if (checkGPSIsOpen()) {
                startScan();
            }
        } else if (requestCode == 2) {
            // Bluetooth counts as enabled only if the user accepted and the adapter now reports it
            // on; onPostResume, which runs after this, reads the new value.
            isBluetoothEnable = resultCode == RESULT_OK && bleManager.isBlueEnable();
        } else if (requestCode == 3) {

            // A cancelled child cancels this activity too, passing the cancel on to this
            // activity's caller.
            if (resultCode == RESULT_CANCELED) {

                setResult(resultCode);
                finish();
            } else {
                passDataToMain(data);

            }
        }
    }

    /**
     * Decodes the child's JSON extras and re-encodes only the one that matches allRecords. With
     * allRecords true and an empty or missing list, the result is RESULT_OK with no records extra.
     * With allRecords false, the record extra is always set.
     */
    private void passDataToMain(Intent data) {
        Intent intent = new Intent();

        String recordsString = data.getStringExtra("records");
        String recordString = data.getStringExtra("record");
        Gson gson = new Gson();
        Type typeForRecords = new TypeToken<ArrayList<GlucoseRecord>>() {
        }.getType();
        Type typeForRecord = new TypeToken<GlucoseRecord>() {
        }.getType();
        ArrayList<GlucoseRecord> records = gson.fromJson(recordsString, typeForRecords);
        GlucoseRecord record = gson.fromJson(recordString, typeForRecord);

        if (allRecords) {
            if (records != null && records.size() > 0)
                intent.putExtra("records", gson.toJson(records));
        } else {
            intent.putExtra("record", gson.toJson(record));
        }


        setResult(RESULT_OK, intent);
        finish();
    }


}

/*
 * Runs a screen that reads glucose measurements from a BLE meter through BleManager and returns
 * them to the caller as JSON in the result intent. onCreate binds views, reads the allRecords
 * extra, gets the BleManager and registers one listener whose callbacks drive the screen. A Get
 * Data button sets a unit flag, then reads at once if connected, connects to the device from the
 * last scan result, or scans. Each measurement notification is parsed, converted into both units
 * and stored in two maps keyed by sequence number. While a flag is set, a delayed handler message
 * finishes the activity one second after the last notification.
 */
package com.dalverex.rocheblelibrary.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dalverex.rocheblelibrary.BleManager;
import com.dalverex.rocheblelibrary.Constants;
import com.dalverex.rocheblelibrary.R;
import com.dalverex.rocheblelibrary.model.GlucoseRecord;
import com.dalverex.rocheblelibrary.parser.GlucoseMeasurementParser;
import com.dalverex.rocheblelibrary.utils.DateUtils;
import com.dalverex.rocheblelibrary.utils.DialogUtils;
import com.dalverex.rocheblelibrary.utils.ForegroundCheckTask;
import com.dalverex.g6pdlibrary.utils.LogUtils;
import com.dalverex.g6pdlibrary.utils.SharedPrefsUtils;
import com.dalverex.g6pdlibrary.utils.ToastUtils;
import com.dalverex.rocheblelibrary.utils.Utils;
import com.google.gson.Gson;
import com.singh.daman.proprogressviews.DoubleArcProgress;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Main screen activity This is a main activity Support these functions:
 * 1.Check if ble is supported. 2. If the ble is not enable, request enable it.
 * 3. Scan device. 4. initial ble manager. 5. get data: connect/get latest
 * date/if connected use getLatestData
 * 
 */
public class BluetoothActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; REQUEST_PERMISSION is
	 * the code for the runtime permission request.
	 */
	private static final int REQUEST_HISTORY = 3;
	private static final int REQUEST_PERMISSION = 0;
 	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_CODE_OPEN_GPS = 1;
	/**
	 * Message code for mHandler; it shares the value 2 with REQUEST_ENABLE_BT, but Handler
	 * messages and activity request codes are separate spaces.
	 */
	private static final int HANDLER_FINISH = 2;
	private final String TAG = BluetoothActivity.class.getSimpleName();

	private BleManager bleManager;
	/**
	 * Device from the last scan result; once set, getData and scanOrConnectDevice connect to its
	 * address instead of scanning again.
	 */
	private BluetoothDevice mBluetoothDevice;
	private boolean isSupportBLE;
	private boolean isBluetoothEnable;

	private TextView deviceName;
	private TextView history;
	private TextView time;
	private TextView value;

	private Button cancel;
	private Button getDataMgdl;
	private Button getDataMmol;
	/**
	 * Set by the Get Data buttons and read when the delayed finish runs to pick the unit of the
	 * returned data; mHandler clears both after finishActivity.
	 */
	private boolean getDataMgdlPressed;
	private boolean getdataMmolPressed;

	private ImageView state;
	private ImageView backButton;

	private DoubleArcProgress progressBar;
	
	private ArrayList<GlucoseRecord> glucoseRecordAryList;
	/**
	 * Latest parsed measurement in each unit; when allRecords is false, the result intent carries
	 * one of these.
	 */
	private GlucoseRecord glucoseRecordMMOLL;
	private GlucoseRecord glucoseRecordMGDL;
	private boolean backFromHistory;
	/**
	 * From the allRecords intent extra: when true, the history button is shown and the result
	 * carries every stored record under records.
	 */
	private boolean allRecords;
	/**
	 * Records keyed by sequence number; a repeated sequence number replaces the value, but
	 * LinkedHashMap keeps the key at its first position, so lists built from these follow first
	 * arrival order.
	 */
	private LinkedHashMap<Integer, GlucoseRecord> glucoseRecordMMOLLMap = null;
	private LinkedHashMap<Integer, GlucoseRecord> glucoseRecordMGDLMap = null;

	/**
	 * Runs the delayed finish posted by sendFinishHandler: builds the RESULT_OK result from the
	 * current flags, then clears both flags.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == HANDLER_FINISH) {
				finishActivity(RESULT_OK);
				getDataMgdlPressed = false;
				getdataMmolPressed = false;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views are bound before initValue sets the history visibility, and initValue creates
		// bleManager before initListener registers on it, so this order is required.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetooth);
		initViews();
		getIntentValue();
		initValue();
		initListener();
	}

	private void getIntentValue() {
		allRecords = getIntent().getBooleanExtra("allRecords",false);
	}

	private void initViews() {
		getDataMgdl = (Button) findViewById(R.id.get_data_mgdl);
		getDataMmol = (Button) findViewById(R.id.get_data_mmol);
		history = (TextView) findViewById(R.id.history);
		deviceName = (TextView) findViewById(R.id.device_name);
		state = (ImageView) findViewById(R.id.state);
		time = (TextView) findViewById(R.id.time);
		value = (TextView) findViewById(R.id.value);
		cancel = (Button) findViewById(R.id.cancel);
		progressBar = (DoubleArcProgress) findViewById(R.id.circular_progress_bar);
		backButton = (ImageView) findViewById(R.id.back_button);
	}

	private void initValue() {
		if(glucoseRecordAryList == null)
			glucoseRecordAryList = new ArrayList<>();

		if(glucoseRecordMMOLLMap == null)
			glucoseRecordMMOLLMap = new LinkedHashMap<>();

		if(glucoseRecordMGDLMap == null)
			glucoseRecordMGDLMap = new LinkedHashMap<>();

		bleManager = BleManager.getInstance(this);
		isSupportBLE = bleManager.isSupportBle(this);
		isBluetoothEnable = bleManager.isBlueEnable();
		// Without BLE support only a toast is shown; with BLE but Bluetooth off, the system enable
		// dialog starts and its return reaches onActivityResult under REQUEST_ENABLE_BT, which
		// then scans or connects.
		if (!isSupportBLE)
			ToastUtils.showTextShort(this, getResources().getString(R.string.message_ble_not_support));
		else {
			if (!isBluetoothEnable) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}
		}
		if(!allRecords)
			history.setVisibility(View.GONE);
		else
			history.setVisibility(View.VISIBLE);
	}

	private void initListener() {
		backButton.setOnClickListener(this);
		cancel.setOnClickListener(this);
		getDataMgdl.setOnClickListener(this);
		getDataMmol.setOnClickListener(this);
		history.setOnClickListener(this);
		// All BLE events arrive through this one listener, which keeps mBluetoothDevice, the
		// device name and the two latest records current.
		bleManager.setOnDeviceFoundListener(new BleManager.OnBluetoothManagerListener() {

			@Override
			public void onScanResult(BluetoothDevice device, String btName, int rsi, BluetoothDevice srp) {
				LogUtils.debug(TAG, "onScanResult " + btName, "rssi " + rsi);
				// The name is saved under DEVICE_NAME so refreshDeviceName can show it again on
				// resume, and the device is kept so later reads connect without scanning.
				SharedPrefsUtils.setStringPreference(BluetoothActivity.this, Constants.Preference.DEVICE_NAME, btName);
				deviceName.setText(btName);
				mBluetoothDevice = device;
			}

			@Override
			public void onBatchScanResults(List<ScanResult> deviceList) {
				// Batch results are only logged; no device is taken from them.
				for (int index = 0; index < deviceList.size(); index++) {
					ScanResult result = deviceList.get(index);
					LogUtils.debug(TAG, "onBatchScanResults " + deviceList.size() + " " + result.getDevice().getName());
				}
			}

			@Override
			public void onScanFailed(int errorCode, String errorMessage) {
				LogUtils.debug(TAG, "onScanFailed ", errorCode, errorMessage);
				DialogUtils.showDialogWithMessage(BluetoothActivity.this,
						getResources().getString(R.string.message_pair_failed));
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
				LogUtils.debug(TAG, "onCharacteristicChanged ", characteristic.getValue());
				// The characteristic is parsed twice, once per unit; each transfer method converts
				// its record and puts it into that unit's map by sequence number.
				glucoseRecordMMOLL = GlucoseMeasurementParser.parse(characteristic);
				glucoseRecordMGDL= GlucoseMeasurementParser.parse(characteristic);
				transferGlucoseValueAndUnitToMGDL(glucoseRecordMGDL);
				transferGlucoseValueAndUnitToMMOLL(glucoseRecordMMOLL);
				// Date, age in days and formatted time all come from the mmol record.
				final Date date  = DateUtils.getDateFromCalendarTime(glucoseRecordMMOLL);
				final long days = DateUtils.daysBetween(date,new Date());
				final String glucoseTime = DateUtils.getSimpleDateFormat().format(date);
				// Shown value is mgdlTommol of the mg/dL record's concentration; a negative result
				// shows the lo_value string instead.
				final float glucoseValue =
						Utils.mgdlTommol(glucoseRecordMGDL.getGlucoseConcentration());
				// Values are computed first into final locals so this Runnable can capture them;
				// the views are changed on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// For example, days 3 gives the time followed by ( 3 days_ago ), while 0
						// shows the today string.
						if(days > 0L) {
							time.setText(glucoseTime + " ( " + days + " " + getResources().getString(R.string.days_ago) + " ) ");
						}else{
							time.setText(glucoseTime + " ( " + getResources().getString(R.string.today) + " ) ");
						}

						if(glucoseValue < 0){
							value.setText(getResources().getString(R.string.lo_value));
						}else{
							value.setText(glucoseValue + " " + getResources().getString(R.string.glucose_unit));
						}
					}
				});

				// Return result automatically on Read initiated by Get Data button.
				if (getDataMgdlPressed || getdataMmolPressed) {
					// Removing any pending finish before posting a new one restarts the one-second
					// wait on each notification, so a run of records finishes the activity only
					// one second after the last one.
					mHandler.removeMessages(HANDLER_FINISH);
					sendFinishHandler();
				}
				LogUtils.debug(TAG);
			}

			@Override
			public void connectedStateChange(int status, int newState, int deviceState) {
				LogUtils.debug(TAG, "connectedStateChange " + newState);
				// The disconnected-by-device status is tested before newState, so it wins whatever
				// newState says; the spinner is hidden after every state change.
				if (status == Constants.BluetoothGatt.DISCONNECTED_BY_DEVICE) {
					ToastUtils.showTextShort(BluetoothActivity.this,
							getResources().getString(R.string.status_disconnect_by_device));
					state.setImageResource(R.drawable.ic_state_disconnected);
				} else if (newState == BluetoothGatt.STATE_CONNECTED) {
					state.setImageResource(R.drawable.ic_state_connected);
				} else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
					state.setImageResource(R.drawable.ic_state_disconnected);
				}
				showProgress(false);
			}

			@Override
			public void showProgress(boolean show) {
				if (show) {
					progressBar.setVisibility(View.VISIBLE);
				} else {
					progressBar.setVisibility(View.GONE);
				}
			}

			@Override
			public void onBonded() {
				ToastUtils.showTextShort(BluetoothActivity.this,
						getResources().getString(R.string.message_pair_successfully));
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void hasError() {
				ToastUtils.showTextShort(BluetoothActivity.this,
						getResources().getString(R.string.please_try_again));
				progressBar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Builds a new record copying each listed field from glucoseRecordMMOLL.
	 */
	private GlucoseRecord getGlucoseRecordMGDL() {
		GlucoseRecord glucoseRecord = new GlucoseRecord();
		glucoseRecord.setGlucoseConcentration(glucoseRecordMMOLL.getGlucoseConcentration());
		glucoseRecord.setUnit(glucoseRecordMMOLL.getUnit());
		glucoseRecord.setTime(glucoseRecordMMOLL.getTime());
		glucoseRecord.setTimeOffset(glucoseRecordMMOLL.getTimeOffset());
		glucoseRecord.setSequenceNumber(glucoseRecordMMOLL.getSequenceNumber());
		glucoseRecord.setSampleLocation(glucoseRecordMMOLL.getSampleLocation());
		glucoseRecord.setType(glucoseRecordMMOLL.getType());
		glucoseRecord.setStatus(glucoseRecordMMOLL.getStatus());
		return glucoseRecord;
	}
	/**
	 * Sets unit code 3 and replaces the concentration with mgdlTommol of Utils.transferValue, then
	 * stores the glucoseRecordMMOLL field (the object passed in at its one call) under its
	 * sequence number.
	 */
	private void transferGlucoseValueAndUnitToMMOLL(GlucoseRecord glucoseRecord) {
		glucoseRecord.setUnit(3);
		LogUtils.debug(Utils.mgdlTommol(Utils.transferValue(glucoseRecord)));
		glucoseRecord.setGlucoseConcentration(Utils.mgdlTommol(Utils.transferValue(glucoseRecord)));
		glucoseRecordMMOLLMap.put(glucoseRecordMMOLL.getSequenceNumber(),glucoseRecordMMOLL);
	}
	/**
	 * Sets unit code 2 and replaces the concentration with Utils.transferValue, then stores the
	 * glucoseRecordMGDL field (the object passed in at its one call) under its sequence number.
	 */
	private void transferGlucoseValueAndUnitToMGDL(GlucoseRecord glucoseRecord) {
		glucoseRecord.setUnit(2);
		LogUtils.debug(Utils.transferValue(glucoseRecord));
		glucoseRecord.setGlucoseConcentration(Utils.transferValue(glucoseRecord));
		glucoseRecordMGDLMap.put(glucoseRecordMGDL.getSequenceNumber(),glucoseRecordMGDL);
	}
	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Both Get Data buttons share getData; only the flag they set differs, and it chooses the
		// unit of the result. Cancel and back finish with RESULT_CANCELED and no data.
		if (id == getDataMgdl.getId()) {
			getDataMgdlPressed = true;
			getData();
		} else if (id == getDataMmol.getId()) {
			getdataMmolPressed = true;
			getData();
		} else if (id == cancel.getId() || id == backButton.getId()) {
			finishActivity(RESULT_CANCELED);
		} else if (id == history.getId()) {
			// The history screen gets the mmol map as a JSON list under the record extra, which
			// BluetoothHistoryActivity decodes with Gson.
			getMMOLLList();
			Intent intent = new Intent();
			intent.setClass(BluetoothActivity.this, BluetoothHistoryActivity.class);
			intent.putExtra("record", new Gson().toJson(glucoseRecordAryList));
			startActivityForResult(intent, REQUEST_HISTORY);

		}
	}

	/**
	 * Reads at once if connected, else connects to the last scanned device, else scans; the
	 * spinner is shown before any of these.
	 */
	private void getData() {
		backFromHistory = false;
		int connectState = bleManager.checkIfConnected();
		LogUtils.debug("connectState ", connectState + "");
		progressBar.setVisibility(View.VISIBLE);
		if (connectState == BluetoothGatt.STATE_CONNECTED) {
			// Read latest data;
			getLatestData();
		} else {
			if (mBluetoothDevice != null) {
				bleManager.connect(mBluetoothDevice.getAddress(), "getdata");
			} else {
				startScan();
			}
		}
	}
	/**
	 * Builds the all-records list from the mg/dL map in insertion order for both flags. In mmol
	 * mode each stored record is converted with mgdlTommol and set to unit code 3 in place,
	 * changing the map entries too. The mmol flag is tested first; with neither flag set the list
	 * stays empty.
	 */
	private void getGlucoseList() {
		glucoseRecordAryList.clear();
		if(getdataMmolPressed){
			Iterator iterator = glucoseRecordMGDLMap.keySet().iterator();
			while (iterator.hasNext()){
				GlucoseRecord record = glucoseRecordMGDLMap.get((Integer)iterator.next());
				record.setGlucoseConcentration(Utils.mgdlTommol(record.getGlucoseConcentration()));
				record.setUnit(3);
				LogUtils.debug("Concentration1MMOL " +record.getGlucoseConcentration());
				glucoseRecordAryList.add(record);
			}
		}else if(getDataMgdlPressed){
			Iterator iterator = glucoseRecordMGDLMap.keySet().iterator();
			while (iterator.hasNext()){
				GlucoseRecord record = glucoseRecordMGDLMap.get((Integer)iterator.next());
				LogUtils.debug("Concentration1MGDL " +record.getGlucoseConcentration());
				glucoseRecordAryList.add(record);
			}
		}
	}
	private void getMMOLLList() {
		glucoseRecordAryList.clear();
		Iterator iterator = glucoseRecordMMOLLMap.keySet().iterator();
		while (iterator.hasNext()){
			GlucoseRecord record = glucoseRecordMMOLLMap.get((Integer)iterator.next());
			glucoseRecordAryList.add(record);
		}
	}
	
	/**
	 * Posts HANDLER_FINISH with a 1000 ms delay; onCharacteristicChanged removes any earlier one
	 * first.
	 */
	private void sendFinishHandler() {
		Message msg = new Message();
		msg.what = HANDLER_FINISH;
		mHandler.sendMessageDelayed(msg, 1000);
	}

	/**
	 * With RESULT_OK the intent holds the JSON list under records when allRecords is true, or one
	 * JSON record under record, where the mg/dL flag is tested first and the mmol record is the
	 * fallback. Any other code sets the result with no intent; the activity finishes in both
	 * cases.
	 */
	public void finishActivity(int resultCode) {
		LogUtils.debug(TAG);
		Gson gson = new Gson();
		if (resultCode == RESULT_OK) {
			Intent intent = new Intent();
			if(allRecords){
				getGlucoseList();
				intent.putExtra("records", gson.toJson(glucoseRecordAryList));
				for(int i=0;i<glucoseRecordAryList.size();i++){
					GlucoseRecord record = glucoseRecordAryList.get(i);
					Log.d(TAG, "all : "+record.getGlucoseConcentration());
				}
			}else{
				if(getDataMgdlPressed){
					intent.putExtra("record", gson.toJson(glucoseRecordMGDL));
					Log.d(TAG, "mdgl : "+glucoseRecordMGDL.getGlucoseConcentration());
				}else{
					intent.putExtra("record", gson.toJson(glucoseRecordMMOLL));
					Log.d(TAG, "mmoll : "+glucoseRecordMMOLL.getGlucoseConcentration());
				}
			}

			BluetoothActivity.this.setResult(resultCode, intent);
		} else {
			BluetoothActivity.this.setResult(resultCode);
		}
		this.finish();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first, non-repeated back press goes to onBackPressed and is consumed by returning
		// true; repeats of a held key get default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		finishActivity(RESULT_CANCELED);
	}

	/**
	 * Bypass Scan if device is already connected.
	 */
	private void getLatestData() {
		bleManager.getLatestData();
	}

	private void startScan() {
		bleManager.scanLeDevice();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		LogUtils.debug(TAG, "onPostResume ", bleManager.checkIfConnected());
		// Each resume shows the device name saved by the last scan result.
		refreshDeviceName();
	}

	/**
	 * On API 23 and higher, requests coarse location and returns false while it is not granted;
	 * below 23 it returns true.
	 */
	private boolean checkPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			LogUtils.debug(TAG, "== requestPermissions: ");
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
						REQUEST_PERMISSION);
				return false;
			}
		}
		return true;
	}

	/**
	 * Same three-way choice as getData, run when the Bluetooth enable request returns; here the
	 * spinner is shown only for the direct read.
	 */
	private void scanOrConnectDevice() {
		int connectState = bleManager.checkIfConnected();
		if (connectState != BluetoothGatt.STATE_CONNECTED) {
			if (mBluetoothDevice == null) {
				startScan();
			} else {
				bleManager.connect(mBluetoothDevice.getAddress(), "scanOrConnectDevice");
			}
		} else {
			// Read latest data;
			progressBar.setVisibility(View.VISIBLE);
			bleManager.getLatestData();
		}
	}

	private void refreshDeviceName() {
		String deviceName = SharedPrefsUtils.getStringPreference(this,
				Constants.Preference.DEVICE_NAME);
		// Keeps the current text when no name has been saved yet.
		if (deviceName != null && !TextUtils.isEmpty(deviceName))
			this.deviceName.setText(deviceName);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// get() blocks until ForegroundCheckTask ends; isForeground stays false if the task fails
		// or is interrupted, so the connection is then dropped too.
		boolean isForeground = false;
		try {
			isForeground = new ForegroundCheckTask().execute(BluetoothActivity.this).get();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		LogUtils.debug(TAG, "onStop " + isForeground);
		if (!isForeground)
			bleManager.disconnect();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtils.debug(TAG, "onDestroy");
	}

	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_PERMISSION) {
			// Each granted permission is passed on by index; denied ones are ignored.
			if (grantResults.length > 0) {
				for (int index = 0; index < grantResults.length; index++) {
					if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
						onPermissionGranted(permissions[index]);
					}
				}
			}
		}
	}

	private void onPermissionGranted(String permission) {
		// Only the fine location permission has a case; other granted permissions do nothing.
		switch (permission) {
		case Manifest.permission.ACCESS_FINE_LOCATION:
			// On API 23 and higher with GPS off, a dialog that back and outside touches cannot
			// dismiss offers location settings or finishing; otherwise scanning starts at once.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen()) {
				new AlertDialog.Builder(this).setTitle(R.string.notifyTitle).setMessage(R.string.gpsNotifyMsg)
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivityForResult(intent, REQUEST_CODE_OPEN_GPS);
							}
						}).setCancelable(false).show();
			} else {
				startScan();
			}
			break;
		}
	}

	private boolean checkGPSIsOpen() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// A missing LocationManager counts as GPS off.
		if (locationManager == null)
			return false;
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The settings return scans only if GPS is now on, the history return only sets
		// backFromHistory, and the Bluetooth enable return runs scanOrConnectDevice whatever
		// resultCode is.
		if (requestCode == REQUEST_CODE_OPEN_GPS) {
			if (checkGPSIsOpen()) {
				startScan();
			}
		} else if (requestCode == REQUEST_HISTORY) {
			LogUtils.debug(TAG, "onActivityResult");
			backFromHistory = true;
		} else if (requestCode == REQUEST_ENABLE_BT) {
			scanOrConnectDevice();
		}
	}
}

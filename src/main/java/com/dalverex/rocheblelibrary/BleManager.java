package com.dalverex.rocheblelibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.dalverex.g6pdlibrary.utils.LogUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Talks to a Bluetooth LE glucose meter through the Glucose Profile: scans for the Glucose
 * service (0x1808), connects, bonds, enables the Glucose Measurement (0x2A18) and Measurement
 * Context (0x2A34) notifications and the Record Access Control Point (0x2A52) indications, and
 * asks the RACP for the stored records; each record arrives as a Glucose Measurement notification.
 * One instance serves all screens, so the connection outlives the screen that made it. Every
 * listener callback is delivered on the main thread.
 */
public class BleManager {

	private static final String TAG = BleManager.class.getSimpleName();

	/** Tag of connect calls that should read the records as soon as the meter is ready */
	private static final String TAG_GET_DATA = "getdata";

	private static final UUID GLUCOSE_SERVICE = UUID.fromString(Constants.GLUCOSE_SERVICE_UUID);
	private static final UUID GLUCOSE_MEASUREMENT = uuid16(0x2A18);
	private static final UUID GLUCOSE_MEASUREMENT_CONTEXT = uuid16(0x2A34);
	private static final UUID RECORD_ACCESS_CONTROL_POINT = uuid16(0x2A52);
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = uuid16(0x2902);

	/** RACP op codes and operators */
	private static final int OP_REPORT_STORED_RECORDS = 0x01;
	private static final int OP_RESPONSE_CODE = 0x06;
	private static final int OPERATOR_ALL_RECORDS = 0x01;
	private static final int RESPONSE_SUCCESS = 0x01;
	private static final int RESPONSE_NO_RECORDS_FOUND = 0x06;

	/** A scan ends after this time if it has not ended before */
	private static final long SCAN_PERIOD = 10000;

	private static BleManager instance;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BluetoothAdapter bluetoothAdapter;
	private OnBluetoothManagerListener listener;

	private boolean scanning;
	private boolean receiverRegistered;
	private BluetoothDevice device;
	private BluetoothGatt bluetoothGatt;
	private int connectionState = BluetoothProfile.STATE_DISCONNECTED;
	/** True once the services are found and the notifications are enabled */
	private boolean ready;
	private boolean servicesRequested;
	/** A records request waiting for the meter to get ready */
	private boolean readPending;
	private boolean recordsReceived;
	/** True from the records request until the meter's RACP response */
	private boolean recordsRequested;
	private final LinkedList<BluetoothGattDescriptor> descriptorQueue = new LinkedList<>();

	public interface OnBluetoothManagerListener {

		void onScanResult(BluetoothDevice device, String name, int rssi, BluetoothDevice scannedDevice);

		void onBatchScanResults(List<ScanResult> results);

		void onScanFailed(int errorCode, String errorMessage);

		/**
		 * A Glucose Measurement value; the characteristic is a copy holding that one value.
		 */
		void onCharacteristicChanged(BluetoothGattCharacteristic characteristic);

		/**
		 * @param status    the GATT status of the change (0 for success)
		 * @param newState  BluetoothProfile.STATE_CONNECTED or STATE_DISCONNECTED
		 * @param bondState the device's bond state, BluetoothDevice.BOND_BONDED (12) once paired
		 */
		void connectedStateChange(int status, int newState, int bondState);

		void showProgress(boolean show);

		void onBonded();

		void hasError();
	}

	private BleManager(Context context) {
		this.context = context.getApplicationContext();
		BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null)
			bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null)
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	public static synchronized BleManager getInstance(Context context) {
		// The application context is the same for the whole process; a new one means a new app.
		if (instance == null || instance.context != context.getApplicationContext())
			instance = new BleManager(context);
		return instance;
	}

	/**
	 * Starts listening for bond state changes; called by the first screen.
	 */
	public void init(Context context) {
		if (!receiverRegistered) {
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			this.context.registerReceiver(bondStateReceiver, filter);
			receiverRegistered = true;
		}
	}

	public boolean isSupportBle(Context context) {
		return bluetoothAdapter != null
				&& context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	public boolean isBlueEnable() {
		return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
	}

	/**
	 * Only one listener is kept; each screen replaces the one before.
	 */
	public void setOnDeviceFoundListener(OnBluetoothManagerListener listener) {
		this.listener = listener;
	}

	/**
	 * @return BluetoothProfile.STATE_CONNECTED (2) while a meter is connected, else
	 * STATE_DISCONNECTED (0) or STATE_CONNECTING (1)
	 */
	public int checkIfConnected() {
		return connectionState;
	}

	public boolean checkIfDeviceBounded(BluetoothDevice device) {
		return device != null && device.getBondState() == BluetoothDevice.BOND_BONDED;
	}

	/**
	 * Scans for meters that advertise the Glucose service. A meter that is already paired is
	 * connected to at once, so that the screens that follow find it connected.
	 */
	public void scanLeDevice() {
		if (!isBlueEnable())
			return;
		final BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
		if (scanner == null)
			return;
		if (scanning)
			stopScan();
		List<ScanFilter> filters = Collections.singletonList(
				new ScanFilter.Builder().setServiceUuid(new ParcelUuid(GLUCOSE_SERVICE)).build());
		ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
		scanning = true;
		handler.postDelayed(scanTimeout, SCAN_PERIOD);
		try {
			scanner.startScan(filters, settings, scanCallback);
		} catch (SecurityException e) {
			scanning = false;
			handler.removeCallbacks(scanTimeout);
			final String message = e.getMessage();
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null)
						listener.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR, message);
				}
			});
		}
	}

	private void stopScan() {
		handler.removeCallbacks(scanTimeout);
		if (!scanning)
			return;
		scanning = false;
		BluetoothLeScanner scanner = bluetoothAdapter != null && bluetoothAdapter.isEnabled()
				? bluetoothAdapter.getBluetoothLeScanner() : null;
		if (scanner != null) {
			try {
				scanner.stopScan(scanCallback);
			} catch (SecurityException e) {
				LogUtils.debug(TAG, e);
			}
		}
	}

	private final Runnable scanTimeout = new Runnable() {
		@Override
		public void run() {
			stopScan();
			if (listener != null)
				listener.showProgress(false);
		}
	};

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, final ScanResult result) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onDeviceScanned(result);
				}
			});
		}

		@Override
		public void onBatchScanResults(final List<ScanResult> results) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null)
						listener.onBatchScanResults(results);
				}
			});
		}

		@Override
		public void onScanFailed(final int errorCode) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					scanning = false;
					handler.removeCallbacks(scanTimeout);
					if (listener != null)
						listener.onScanFailed(errorCode, "Scan failed: " + errorCode);
				}
			});
		}
	};

	private void onDeviceScanned(ScanResult result) {
		if (!scanning)
			return;
		final BluetoothDevice scanned = result.getDevice();
		// The device lists show and compare the device name, so meters without one are left out.
		if (scanned == null || scanned.getName() == null)
			return;
		LogUtils.debug(TAG, "onScanResult", scanned.getAddress());
		final boolean bonded = checkIfDeviceBounded(scanned);
		if (bonded) {
			stopScan();
		}
		if (listener != null)
			listener.onScanResult(scanned, scanned.getName(), result.getRssi(), scanned);
		if (bonded && connectionState == BluetoothProfile.STATE_DISCONNECTED) {
			connect(scanned.getAddress(), TAG);
		}
	}

	/**
	 * Connects to the meter with this address. The tag names the caller; "getdata" also reads the
	 * records as soon as the meter is ready.
	 */
	public void connect(String macAddress, String tag) {
		LogUtils.debug(TAG, "connect", macAddress, tag);
		if (bluetoothAdapter == null || macAddress == null || !BluetoothAdapter.checkBluetoothAddress(macAddress)) {
			notifyError();
			return;
		}
		if (TAG_GET_DATA.equals(tag))
			readPending = true;
		stopScan();
		final BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(macAddress);
		if (bluetoothGatt != null && device != null && device.getAddress().equals(macAddress)
				&& connectionState != BluetoothProfile.STATE_DISCONNECTED) {
			// Already connected or connecting to this meter
			if (ready && readPending)
				requestRecords();
			return;
		}
		closeGatt();
		device = remoteDevice;
		connectionState = BluetoothProfile.STATE_CONNECTING;
		try {
			bluetoothGatt = remoteDevice.connectGatt(context, false, gattCallback);
		} catch (SecurityException e) {
			LogUtils.debug(TAG, e);
			bluetoothGatt = null;
		}
		if (bluetoothGatt == null) {
			connectionState = BluetoothProfile.STATE_DISCONNECTED;
			notifyError();
		}
	}

	/**
	 * Asks the connected meter for its stored records; they arrive through onCharacteristicChanged.
	 * If the meter is not ready yet, the request is sent once it is.
	 */
	public void getLatestData() {
		readPending = true;
		if (ready) {
			requestRecords();
		} else if (connectionState == BluetoothProfile.STATE_DISCONNECTED && device != null) {
			connect(device.getAddress(), TAG_GET_DATA);
		}
	}

	public void disconnect() {
		LogUtils.debug(TAG, "disconnect");
		stopScan();
		readPending = false;
		closeGatt();
	}

	public void onDestroy(Context context) {
		disconnect();
		if (receiverRegistered) {
			try {
				this.context.unregisterReceiver(bondStateReceiver);
			} catch (IllegalArgumentException e) {
				LogUtils.debug(TAG, e);
			}
			receiverRegistered = false;
		}
		handler.removeCallbacksAndMessages(null);
		listener = null;
	}

	private void closeGatt() {
		ready = false;
		servicesRequested = false;
		recordsRequested = false;
		descriptorQueue.clear();
		connectionState = BluetoothProfile.STATE_DISCONNECTED;
		if (bluetoothGatt != null) {
			BluetoothGatt gatt = bluetoothGatt;
			bluetoothGatt = null;
			try {
				gatt.disconnect();
				gatt.close();
			} catch (SecurityException e) {
				LogUtils.debug(TAG, e);
			}
		}
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onConnectionChanged(gatt, status, newState);
				}
			});
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onServicesFound(gatt, status);
				}
			});
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (gatt != bluetoothGatt)
						return;
					if (status != BluetoothGatt.GATT_SUCCESS)
						LogUtils.debug(TAG, "onDescriptorWrite", status);
					writeNextDescriptor();
				}
			});
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						notifyError();
					}
				});
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Before Android 13 the value is held by the characteristic itself.
			onValue(gatt, characteristic, characteristic.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			onValue(gatt, characteristic, value);
		}
	};

	private void onConnectionChanged(BluetoothGatt gatt, int status, int newState) {
		if (gatt != bluetoothGatt)
			return;
		LogUtils.debug(TAG, "onConnectionStateChange", status, newState);
		int bondState = device != null ? device.getBondState() : BluetoothDevice.BOND_NONE;
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			connectionState = BluetoothProfile.STATE_CONNECTED;
			if (listener != null)
				listener.connectedStateChange(status, newState, bondState);
			if (bondState == BluetoothDevice.BOND_BONDED) {
				discoverServices();
			} else if (bondState == BluetoothDevice.BOND_NONE) {
				// The Glucose Profile asks for a bond before the records are read.
				boolean started = false;
				try {
					started = device.createBond();
				} catch (SecurityException e) {
					LogUtils.debug(TAG, e);
				}
				if (!started) {
					notifyError();
				} else if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
					onBondedDevice();
				}
			}
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			boolean wasReading = readPending || recordsRequested;
			closeGatt();
			if (listener != null) {
				listener.connectedStateChange(status, newState, bondState);
				if (status != BluetoothGatt.GATT_SUCCESS && status != Constants.BluetoothGatt.DISCONNECTED_BY_DEVICE && wasReading)
					listener.hasError();
			}
			readPending = false;
		}
	}

	private final BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice bondDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (bondDevice == null || device == null || !bondDevice.getAddress().equals(device.getAddress()))
				return;
			int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
			int previous = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
			LogUtils.debug(TAG, "bond state", previous, state);
			if (state == BluetoothDevice.BOND_BONDED) {
				onBondedDevice();
			} else if (state == BluetoothDevice.BOND_NONE && previous == BluetoothDevice.BOND_BONDING) {
				if (listener != null)
					listener.connectedStateChange(Constants.BluetoothGatt.BOND_ERROR, connectionState, state);
				notifyError();
			}
		}
	};

	private void onBondedDevice() {
		if (connectionState != BluetoothProfile.STATE_CONNECTED || servicesRequested)
			return;
		if (listener != null) {
			listener.onBonded();
			listener.connectedStateChange(BluetoothGatt.GATT_SUCCESS, connectionState, BluetoothDevice.BOND_BONDED);
		}
		discoverServices();
	}

	private void discoverServices() {
		if (servicesRequested || bluetoothGatt == null)
			return;
		servicesRequested = true;
		boolean started = false;
		try {
			started = bluetoothGatt.discoverServices();
		} catch (SecurityException e) {
			LogUtils.debug(TAG, e);
		}
		if (!started)
			notifyError();
	}

	private void onServicesFound(BluetoothGatt gatt, int status) {
		if (gatt != bluetoothGatt)
			return;
		BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS ? gatt.getService(GLUCOSE_SERVICE) : null;
		if (service == null) {
			LogUtils.debug(TAG, "no glucose service", status);
			notifyError();
			return;
		}
		descriptorQueue.clear();
		queueConfiguration(gatt, service.getCharacteristic(GLUCOSE_MEASUREMENT), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		queueConfiguration(gatt, service.getCharacteristic(GLUCOSE_MEASUREMENT_CONTEXT), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		queueConfiguration(gatt, service.getCharacteristic(RECORD_ACCESS_CONTROL_POINT), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
		writeNextDescriptor();
	}

	private void queueConfiguration(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
		if (characteristic == null)
			return;
		try {
			gatt.setCharacteristicNotification(characteristic, true);
		} catch (SecurityException e) {
			LogUtils.debug(TAG, e);
		}
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		if (descriptor != null) {
			descriptor.setValue(value);
			descriptorQueue.add(descriptor);
		}
	}

	/**
	 * GATT allows one write at a time, so the configuration descriptors are written one after the
	 * other; the meter is ready when the last one is written.
	 */
	private void writeNextDescriptor() {
		if (bluetoothGatt == null)
			return;
		while (!descriptorQueue.isEmpty()) {
			BluetoothGattDescriptor descriptor = descriptorQueue.poll();
			boolean written = false;
			try {
				written = bluetoothGatt.writeDescriptor(descriptor);
			} catch (SecurityException e) {
				LogUtils.debug(TAG, e);
			}
			if (written)
				return;
		}
		if (!ready) {
			ready = true;
			if (listener != null)
				listener.showProgress(readPending);
			if (readPending)
				requestRecords();
		}
	}

	/**
	 * Writes "report stored records: all records" to the Record Access Control Point.
	 */
	private void requestRecords() {
		BluetoothGattService service = bluetoothGatt != null ? bluetoothGatt.getService(GLUCOSE_SERVICE) : null;
		BluetoothGattCharacteristic racp = service != null ? service.getCharacteristic(RECORD_ACCESS_CONTROL_POINT) : null;
		if (racp == null) {
			notifyError();
			return;
		}
		readPending = false;
		recordsReceived = false;
		racp.setValue(new byte[]{OP_REPORT_STORED_RECORDS, OPERATOR_ALL_RECORDS});
		racp.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		boolean written = false;
		try {
			written = bluetoothGatt.writeCharacteristic(racp);
		} catch (SecurityException e) {
			LogUtils.debug(TAG, e);
		}
		recordsRequested = written;
		if (!written)
			notifyError();
	}

	private void onValue(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
		if (value == null)
			return;
		final UUID uuid = characteristic.getUuid();
		final byte[] data = value.clone();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (gatt != bluetoothGatt)
					return;
				if (GLUCOSE_MEASUREMENT.equals(uuid)) {
					recordsReceived = true;
					// A copy per value, so a later notification cannot change a value not yet read.
					BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(uuid,
							BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
					measurement.setValue(data);
					if (listener != null)
						listener.onCharacteristicChanged(measurement);
				} else if (RECORD_ACCESS_CONTROL_POINT.equals(uuid)) {
					onRecordAccessResponse(data);
				}
			}
		});
	}

	/**
	 * RACP response: op code 0x06, operator 0x00, the request op code, the response code.
	 */
	private void onRecordAccessResponse(byte[] data) {
		if (data.length < 4 || (data[0] & 0xFF) != OP_RESPONSE_CODE)
			return;
		int responseCode = data[3] & 0xFF;
		LogUtils.debug(TAG, "RACP response", responseCode);
		recordsRequested = false;
		if (responseCode == RESPONSE_SUCCESS || responseCode == RESPONSE_NO_RECORDS_FOUND) {
			if (!recordsReceived && listener != null)
				listener.showProgress(false);
		} else {
			// A request the meter refused
			notifyError();
		}
	}

	private void notifyError() {
		if (listener != null)
			listener.hasError();
	}

	private static UUID uuid16(int shortUuid) {
		return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
	}
}

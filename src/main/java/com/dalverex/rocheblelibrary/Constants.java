/*
 * Holds shared constants: the preference key for the saved device name, GATT status codes checked
 * in connection callbacks, an intent extra name, and the Bluetooth Glucose service UUID.
 */
package com.dalverex.rocheblelibrary;

public class Constants {

	/**
	 * Shared Preferences keys constants
	 */
	public class Preference {
		public static final String DEVICE_NAME = "device_name";
	}

	public class BluetoothGatt {
		public static final int PROGRAMMING_DISCONNECT = 0;
		public static final int DEVICE_OUT_OF_RANGE = 8;
		public static final int DISCONNECTED_BY_DEVICE = 19;
		public static final int BOND_ERROR = 22;
	}

	/**
	 * Intent names for Glucose measurement record.
	 */
	public class Intent {
		public static final String RECORD = "record";
	}

	public static final String GLUCOSE_SERVICE_UUID = "00001808-0000-1000-8000-00805f9b34fb";
}

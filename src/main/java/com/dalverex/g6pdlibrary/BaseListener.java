package com.dalverex.g6pdlibrary;

import android.bluetooth.BluetoothDevice;

/**
 * Bluetooth adapter and connection events reported by BluetoothController. The adapter events
 * arrive on the main thread, the connection states on the thread that made the change.
 */
public interface BaseListener {

    /**
     * The adapter turned on or off; BluetoothAdapter.STATE_* values.
     */
    public void onActionStateChanged(int preState, int state);

    /**
     * BluetoothAdapter.ACTION_DISCOVERY_STARTED or ACTION_DISCOVERY_FINISHED.
     */
    public void onActionDiscoveryStateChanged(String discoveryState);

    /**
     * BluetoothAdapter.SCAN_MODE_* values.
     */
    public void onActionScanModeChanged(int preScanMode, int scanMode);

    /**
     * The connection state, one of the BluetoothState codes.
     */
    public void onBluetoothServiceStateChanged(int state);

    /**
     * A device found by discovery, with its signal strength.
     */
    public void onActionDeviceFound(BluetoothDevice device, short rssi);
}

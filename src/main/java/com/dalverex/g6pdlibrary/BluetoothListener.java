/*
 * Callback for raw bytes read from a Bluetooth device, plus BaseListener's callbacks.
 */
package com.dalverex.g6pdlibrary;

import android.bluetooth.BluetoothDevice;

public interface BluetoothListener extends BaseListener  {

    public void onReadData(BluetoothDevice bluetoothDevice, byte[] bytes);

}

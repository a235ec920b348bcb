/*
 * One process-wide controller links the app to a device over classic Bluetooth RFCOMM, using the
 * UUID given to setAppUuid. build must run first to take the application context and the default
 * adapter; setBluetoothListener then registers a receiver that forwards the adapter's broadcasts.
 * connect starts a ConnectThread and startAsServer an AcceptThread; the one that gets a socket
 * calls connected, which closes any older link and the listening socket and starts one
 * ConnectedThread. That thread reads until the link fails and also carries write. The thread
 * fields and mState are guarded by the controller's monitor, and state changes reach the listener
 * through setState, except the reset in disconnect.
 */
package com.dalverex.g6pdlibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalverex.g6pdlibrary.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

/**
 * Classic Bluetooth (RFCOMM) link to the G6PD analyser: adapter state, discovery, and one serial
 * connection, made either as a client (connect) or by accepting the analyser's connection
 * (startAsServer). Bytes read are passed to the listener on the reading thread, exactly as many
 * as each read returned.
 */
public class BluetoothController {

    private static final String TAG = "BluetoothController";
    private static final String SERVICE_NAME = "G6PD";

    private static BluetoothController instance;

    private Context mContext;
    private BluetoothAdapter mAdapter;
    private UUID mAppUuid;
    private BluetoothListener mListener;
    /**
     * Records whether mReceiver is registered with mContext, so it is registered once and release
     * only unregisters what was registered; unregistering an unknown receiver throws
     * IllegalArgumentException.
     */
    private boolean mReceiverRegistered;

    /**
     * Holds one of the BluetoothState codes; it is written under the controller's monitor.
     */
    private int mState = BluetoothState.STATE_NONE;
    private BluetoothServerSocket mServerSocket;
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;

    private BluetoothController() {
    }

    public static synchronized BluetoothController getInstance() {
        if (instance == null)
            instance = new BluetoothController();
        return instance;
    }

    public BluetoothController build(Context context) {
        // Moving to another application context first unregisters the receiver from the old one
        // and drops the listener. On the first call mContext is null, so release runs but finds
        // nothing registered.
        if (mContext != context.getApplicationContext())
            release();
        mContext = context.getApplicationContext();
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        return this;
    }

    /**
     * The RFCOMM service UUID used both to connect and to listen.
     */
    public void setAppUuid(UUID uuid) {
        mAppUuid = uuid;
    }

    /**
     * Sets the listener and starts receiving the adapter's broadcasts for it.
     */
    public void setBluetoothListener(BluetoothListener listener) {
        mListener = listener;
        // A later call only swaps the listener. A call made before build stores the listener
        // without registering, so no broadcasts arrive until it is called again after build.
        if (!mReceiverRegistered && mContext != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            mContext.registerReceiver(mReceiver, filter);
            mReceiverRegistered = true;
        }
    }

    public boolean isAvailable() {
        return mAdapter != null;
    }

    public boolean isEnabled() {
        return mAdapter != null && mAdapter.isEnabled();
    }

    /**
     * Asks the user to turn Bluetooth on.
     *
     * @return false when there is no adapter
     */
    public boolean openBluetooth() {
        if (mAdapter == null || mContext == null)
            return false;
        if (mAdapter.isEnabled())
            return true;
        // FLAG_ACTIVITY_NEW_TASK is needed because the request is started from the application
        // context. True only means the request was shown; the user's choice arrives later through
        // onActionStateChanged.
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (RuntimeException e) {
            LogUtils.debug(TAG, e);
            return false;
        }
        return true;
    }

    public BluetoothDevice findDeviceByMac(String mac) {
        // checkBluetoothAddress rejects malformed addresses, such as lower-case hex, before
        // getRemoteDevice, which would throw IllegalArgumentException for them.
        if (mAdapter == null || !BluetoothAdapter.checkBluetoothAddress(mac))
            return null;
        return mAdapter.getRemoteDevice(mac);
    }

    public Set<BluetoothDevice> getBondedDevices() {
        Set<BluetoothDevice> devices = null;
        try {
            devices = mAdapter != null ? mAdapter.getBondedDevices() : null;
        } catch (SecurityException e) {
            LogUtils.debug(TAG, e);
        }
        // Callers always get a set: no adapter, a missing permission or a null from the adapter
        // all give an empty set.
        return devices != null ? devices : Collections.<BluetoothDevice>emptySet();
    }

    /**
     * Starts discovery; found devices arrive through onActionDeviceFound.
     */
    public boolean startScan() {
        if (!isEnabled())
            return false;
        try {
            if (mAdapter.isDiscovering())
                mAdapter.cancelDiscovery();
            return mAdapter.startDiscovery();
        } catch (SecurityException e) {
            LogUtils.debug(TAG, e);
            return false;
        }
    }

    private boolean cancelScan() {
        try {
            return mAdapter != null && mAdapter.cancelDiscovery();
        } catch (SecurityException e) {
            LogUtils.debug(TAG, e);
            return false;
        }
    }

    /**
     * Connects to the device as a client; the state goes to connecting, then connected or
     * disconnected.
     */
    public synchronized void connect(String mac) {
        BluetoothDevice device = findDeviceByMac(mac);
        // Without a valid address, or without a UUID from setAppUuid, nothing happens and the
        // state stays as it was.
        if (device == null || mAppUuid == null)
            return;
        // Discovery is stopped first because a running discovery slows a new connection.
        cancelScan();
        // An earlier attempt and any open link are closed so that only one connection exists; a
        // listening AcceptThread keeps running.
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        // The state is set while the monitor is still held, so a ConnectThread that fails at once
        // blocks in setState until connect returns, and the listener sees connecting before
        // disconnected.
        setState(BluetoothState.STATE_CONNECTING);
    }

    /**
     * Waits for the device to connect to this phone. A connection that is already open is kept,
     * since the device sends its data on whichever link it has.
     */
    public synchronized void startAsServer() {
        // An existing link is kept, and a second call while listening does nothing because
        // mAcceptThread is already set.
        if (mState == BluetoothState.STATE_CONNECTED || mAdapter == null || mAppUuid == null)
            return;
        if (mAcceptThread != null)
            return;
        try {
            // Publishes a service record named SERVICE_NAME under mAppUuid. If that fails, for
            // example with Bluetooth off, the state stays unchanged.
            mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, mAppUuid);
        } catch (IOException | SecurityException e) {
            LogUtils.debug(TAG, e);
            mServerSocket = null;
            return;
        }
        mAcceptThread = new AcceptThread(mServerSocket);
        mAcceptThread.start();
        setState(BluetoothState.STATE_LISTEN);
    }

    /**
     * Writes the bytes to the connected device; nothing happens without a connection.
     */
    public void write(byte[] data) {
        ConnectedThread connectedThread;
        synchronized (this) {
            // The thread is read under the lock but written to outside it, so a blocking socket
            // write does not hold the controller's monitor.
            if (mState != BluetoothState.STATE_CONNECTED)
                return;
            connectedThread = mConnectedThread;
        }
        if (connectedThread != null)
            connectedThread.write(data);
    }

    /**
     * Closes the connection and stops listening.
     */
    public synchronized void disconnect() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        stopServer();
        // The state is reset without setState, so the listener gets no callback for a requested
        // disconnect, and the cancelled threads report nothing because their canceled flags are
        // set.
        mState = BluetoothState.STATE_NONE;
    }

    /**
     * Stops receiving broadcasts and forgets the listener.
     */
    public void release() {
        if (mReceiverRegistered && mContext != null) {
            try {
                mContext.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                LogUtils.debug(TAG, e);
            }
            mReceiverRegistered = false;
        }
        // An open connection survives this; bytes read afterwards are dropped because the reading
        // thread finds no listener.
        mListener = null;
    }

    private synchronized void stopServer() {
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
        mServerSocket = null;
    }

    private void setState(int state) {
        BluetoothListener listener;
        // The state and the listener are taken together under the lock, and the listener is called
        // after the block; a failing worker thread therefore reports outside the monitor unless
        // its caller already holds it.
        synchronized (this) {
            mState = state;
            listener = mListener;
        }
        if (listener != null)
            listener.onBluetoothServiceStateChanged(state);
    }

    private synchronized void connected(BluetoothSocket socket) {
        // The connecting thread has finished by now and is only forgotten, while the listening
        // socket is closed because only one link is kept.
        mConnectThread = null;
        if (mConnectedThread != null)
            mConnectedThread.cancel();
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
            mServerSocket = null;
        }
        try {
            // Opening the socket's streams can fail; in that case the socket is closed and
            // disconnected is reported instead.
            mConnectedThread = new ConnectedThread(socket);
        } catch (IOException e) {
            LogUtils.debug(TAG, e);
            mConnectedThread = null;
            closeQuietly(socket);
            setState(BluetoothState.STATE_DISCONNECTED);
            return;
        }
        mState = BluetoothState.STATE_CONNECTED;
        mConnectedThread.start();
        setState(BluetoothState.STATE_CONNECTED);
    }

    private void connectionLost(ConnectedThread thread) {
        synchronized (this) {
            // The identity check makes a report from a replaced or already cleared thread do
            // nothing, so a late failure of an old link cannot clear the current one or report
            // disconnected twice.
            if (mConnectedThread != thread)
                return;
            mConnectedThread = null;
        }
        thread.cancel();
        setState(BluetoothState.STATE_DISCONNECTED);
    }

    private static void closeQuietly(BluetoothSocket socket) {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            LogUtils.debug(TAG, e);
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The listener is read once into a local, so a release on another thread between the
            // check and the call cannot lead to a call on null.
            BluetoothListener listener = mListener;
            String action = intent.getAction();
            if (listener == null || action == null)
                return;
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // Missing extras read as BluetoothAdapter.ERROR.
                    listener.onActionStateChanged(
                            intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.ERROR),
                            intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    listener.onActionDiscoveryStateChanged(action);
                    break;
                case BluetoothAdapter.ACTION_SCAN_MODE_CHANGED:
                    listener.onActionScanModeChanged(
                            intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, BluetoothAdapter.ERROR),
                            intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.ERROR));
                    break;
                case BluetoothDevice.ACTION_FOUND:
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // A found device without an RSSI extra is reported with Short.MIN_VALUE.
                    short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                    if (device != null)
                        listener.onActionDeviceFound(device, rssi);
                    break;
            }
        }
    };

    /**
     * Waits for one incoming connection, then stops listening.
     */
    private class AcceptThread extends Thread {
        private final BluetoothServerSocket serverSocket;
        private volatile boolean canceled;

        AcceptThread(BluetoothServerSocket serverSocket) {
            super("G6PD-accept");
            setDaemon(true);
            this.serverSocket = serverSocket;
        }

        @Override
        public void run() {
            BluetoothSocket socket;
            try {
                // accept() blocks until a device connects or the server socket is closed. cancel()
                // sets canceled before closing it, so the IOException that follows is not
                // reported.
                socket = serverSocket.accept();
            } catch (IOException e) {
                if (!canceled) {
                    LogUtils.debug(TAG, "accept failed", e);
                    synchronized (BluetoothController.this) {
                        // The fields are cleared only while this thread is still the current one,
                        // so a failure of an old listener cannot drop a newer one.
                        if (mAcceptThread == this) {
                            mAcceptThread = null;
                            mServerSocket = null;
                        }
                    }
                    setState(BluetoothState.STATE_NONE);
                }
                return;
            }
            try {
                // Closing the server socket after the first accept limits listening to one
                // connection; the accepted socket stays open.
                serverSocket.close();
            } catch (IOException e) {
                LogUtils.debug(TAG, e);
            }
            if (socket != null && !canceled)
                connected(socket);
        }

        void cancel() {
            canceled = true;
            try {
                serverSocket.close();
            } catch (IOException e) {
                LogUtils.debug(TAG, e);
            }
        }
    }

    /**
     * Opens the RFCOMM connection to the device.
     */
    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private BluetoothSocket socket;
        private volatile boolean canceled;

        ConnectThread(BluetoothDevice device) {
            super("G6PD-connect");
            setDaemon(true);
            this.device = device;
        }

        @Override
        public void run() {
            try {
                // The socket is created on this thread, so it is null if creation throws or if
                // cancel() comes first; closeQuietly accepts null.
                socket = device.createRfcommSocketToServiceRecord(mAppUuid);
                socket.connect();
            } catch (IOException | SecurityException e) {
                LogUtils.debug(TAG, "connect failed", e);
                closeQuietly(socket);
                if (!canceled) {
                    synchronized (BluetoothController.this) {
                        if (mConnectThread == this)
                            mConnectThread = null;
                    }
                    setState(BluetoothState.STATE_DISCONNECTED);
                }
                return;
            }
            if (!canceled)
                connected(socket);
        }

        void cancel() {
            canceled = true;
            closeQuietly(socket);
        }
    }

    /**
     * Reads the connected socket until it closes, and writes to it.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;
        private volatile boolean canceled;

        ConnectedThread(BluetoothSocket socket) throws IOException {
            super("G6PD-connected");
            setDaemon(true);
            this.socket = socket;
            this.inputStream = socket.getInputStream();
            this.outputStream = socket.getOutputStream();
        }

        @Override
        public void run() {
            // One 1024-byte buffer is reused for every read, and each delivery is a copy of
            // exactly count bytes: a read of 7 bytes gives the listener a 7-element array that
            // later reads cannot overwrite.
            byte[] buffer = new byte[1024];
            while (!canceled) {
                int count;
                try {
                    count = inputStream.read(buffer);
                } catch (IOException e) {
                    if (!canceled) {
                        LogUtils.debug(TAG, "read failed", e);
                        connectionLost(this);
                    }
                    return;
                }
                // read() returns -1 at end of stream, which counts as a lost link; a read of 0
                // bytes passes nothing on.
                if (count < 0) {
                    if (!canceled)
                        connectionLost(this);
                    return;
                }
                BluetoothListener listener = mListener;
                if (count > 0 && listener != null)
                    listener.onReadData(socket.getRemoteDevice(), Arrays.copyOf(buffer, count));
            }
        }

        void write(byte[] data) {
            try {
                outputStream.write(data);
                // Each write is flushed at once and runs on the caller's thread; a failure there
                // reports the link lost through the same identity check as a read failure.
                outputStream.flush();
            } catch (IOException e) {
                LogUtils.debug(TAG, "write failed", e);
                connectionLost(this);
            }
        }

        void cancel() {
            // Closing the socket makes a blocked read throw, and canceled is set first so that the
            // exception ends the loop without calling connectionLost.
            canceled = true;
            closeQuietly(socket);
        }
    }
}

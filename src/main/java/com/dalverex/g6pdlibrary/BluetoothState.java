package com.dalverex.g6pdlibrary;

/**
 * Connection state codes. They are compared as plain ints, so existing values must stay distinct
 * and unchanged.
 */
public class BluetoothState {
    public static final int STATE_NONE = 0; // we're doing nothing
    public static final int STATE_LISTEN = 1; // now listening for incoming connections
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3; // now connected to a remote device
    public static final int STATE_DISCONNECTED = 4; // now disconnected from the remote device
    public static final int STATE_UNKNOWN = 5;
    public static final int STATE_GOT_CHARACTERISTICS = 6;
}

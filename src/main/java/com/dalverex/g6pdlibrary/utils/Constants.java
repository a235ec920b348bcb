/*
 * Holds the library's shared constants, grouped in nested classes: preference keys, message and
 * feedback command codes written as hex-style strings, an intent key and handler message codes.
 * Top-level fields hold a mode flag, timing values, a UUID string and a data size. Nothing here is
 * computed, and callers read each field by its qualified name.
 */
package com.dalverex.g6pdlibrary.utils;

/**
 * The Class Constants declares all static constants.
 */
public class Constants {

    /**
     * Each key's value is the same text as its field name.
     */
    public class SharePreference {
        public static final String MAC_ADDRESS = "MAC_ADDRESS";
        public static final String DEVICE_NAME = "DEVICE_NAME";
    }

    /**
     * Three of these strings, 0x10, 0x30 and 0x40, also appear in FeedbackCommand, so a code
     * string alone does not tell which group it came from.
     */
    public class Messages {
        public static final String m0x10Message = "0x10";
        public static final String m0x20Message = "0x20";
        public static final String m0x21Message = "0x21";
        public static final String m0x30Message = "0x30";
        public static final String m0x40Message = "0x40";
        public static final String m0x41Message = "0x41";
        public static final String m0x42Message = "0x42";
    }

    public class FeedbackCommand {
        public static final String f0x10Command = "0x10";
        public static final String f0x30Command = "0x30";
        public static final String f0x40Command = "0x40";
        public static final String f0x70Command = "0x70";
        public static final String f0x60Command = "0x60";
        public static final String f0x61Command = "0x61";
    }

    /**
     * Same value as FeedbackCommand.f0x70Command.
     */
    public class DATA {
        public static final String dCommand = "0x70";
    }

    public class Intent {
        public static final String RECORD = "RECORD";
    }

    /**
     * Codes 0 to 7 are all distinct, so a new code needs an unused value to keep checks against
     * these constants unambiguous.
     */
    public class Handler {
        public static final int SEARCHED = 0;
        public static final int RECEIVED = 1;
        public static final int END_COMM = 2;
        public static final int START_SERVER = 3;
        /**
         * Shares its name with the top-level COUNTER_TIME, a separate long holding 15000.
         */
        public static final int COUNTER_TIME = 4;
        public static final int SCAN_DEVICE = 5;
        public static final int REFRESH_VIEW = 6;
        public static final int NOT_RECEIVE_ALL_DATA_BUT_REFRESH_VIEW = 7;
    }

    /**
     * Whether only bluetooth is used
     */
    public static final boolean BLUETOOTH_ONLY = false;

    /**
     * declare count down timer interval
     */
    public static final long COUNTER_TIME = 15000;

    /**
     * Serial port profile UUID
     */
    public static final String UUID = "00001101-0000-1000-8000-00805F9B34FB";

    /**
     * Wait some milliseconds to write next data
     */
    public static final long WRITE_DATA_DELAY_MILLIS_AFTER_RECEIVE_DATA = 0;

    /**
     * Wait some milliseconds to scan bluetooth after bluetooth is turn on
     */
    public static final long SCAN_AFTER_BLUETOOTH_ENABLE = 3000;

    /**
     * Set normal data size
     */
    public static final int MEASURE_DATA_SIZE = 29;
}

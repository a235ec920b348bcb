/*
 * Runs a classic Bluetooth session with a nearby device whose name contains "SDB". It finds a
 * bonded or discovered device, connects through BluetoothController, and when the user taps the
 * get-data button it exchanges fixed seven-byte command frames to pull stored G6PD measurement
 * records. Incoming bytes pile up in receiveDataList inside the listener's onReadData, which
 * classifies each packet by byte 3 (and byte 4) and posts a step to mHandler; each handler step
 * clears the buffer and writes the next frame. Measurement packets are decoded in the background
 * into g6pdDataList, and on the end packet the newest record is shown and the activity finishes,
 * returning device and records as JSON. The message field records the last step so decoding only
 * happens in the data phase, and a delayed timeout message resets a stalled exchange.
 */
package com.dalverex.g6pdlibrary;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.dalverex.g6pdlibrary.model.DeviceModel;
import com.dalverex.g6pdlibrary.model.G6PDModel;
import com.dalverex.g6pdlibrary.utils.Constants;
import com.dalverex.g6pdlibrary.utils.DateUtils;
import com.dalverex.g6pdlibrary.utils.FileUtils;
import com.dalverex.g6pdlibrary.utils.LogUtils;
import com.dalverex.g6pdlibrary.utils.SharedPrefsUtils;
import com.dalverex.g6pdlibrary.utils.ToastUtils;
import com.dalverex.g6pdlibrary.utils.Utils;
import com.google.gson.Gson;
import com.singh.daman.proprogressviews.DoubleArcProgress;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

/**
 * Handles clicks for its own buttons itself; Bluetooth events arrive through mListener and the
 * protocol steps run through mHandler.
 */
public class ClassicBluetoothActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "G6PDSDK";
    private TextView valueTb, value, updatedTime, deviceName, id_2, history, send;
    /**
     * Decoded records for the current session: cleared when a device ID packet arrives, filled by
     * getMeasureData, and read by compareWithDate, the history button and finishActivity.
     */
    private ArrayList<G6PDModel> g6pdDataList;
    private BluetoothController mBluetoothController;
    private Button getData, cancelBtn;
    private DoubleArcProgress progressBar;
    /**
     * Raw bytes of the packet being assembled; onReadData appends every chunk, and each mHandler
     * protocol step clears it before writing, so the device's next reply is collected from an
     * empty list.
     */
    private ArrayList<Byte> receiveDataList;
    /**
     * Byte 9 of the device ID packet, kept only for logging.
     */
    private Byte sequenceNumber;
    /**
     * Last protocol step handled by mHandler, -1 before any; getMeasureData decodes only while it
     * equals RECEIVED.
     */
    private int message = -1;
    /**
     * noOfTotalMeasureData holds bytes 4 and 5 of the ID packet as signed decimal values joined by
     * a space and is only logged; lastTime keeps the last time string compareWithDate looked at,
     * across calls, and starts empty so the first record has nothing to compare against.
     */
    private String noOfTotalMeasureData, lastTime = "";
    /**
     * containsDevice becomes true once a bonded or discovered "SDB" device is known and gates the
     * get-data button; gettingData blocks repeat taps and is cleared only by the timeout step;
     * allRecords, read from the launching intent, picks whether every record or only the last is
     * returned.
     */
    private boolean containsDevice, gettingData,allRecords;
    private ImageView backBtn, state;
    /**
     * Created by discovery or by the ID packet, whichever comes first, then returned to the caller
     * as JSON.
     */
    private DeviceModel deviceModel;

    /**
     * Built with the no-argument constructor while the activity is constructed, so it runs on the
     * main looper and the protocol steps posted to it run one at a time in order.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The device sent byte 3 = 0x10 and byte 4 = 0x30; the reply is the frame whose bytes
            // 4 and 5 are 0x40 and 0x50.
            if (msg.what == Constants.Handler.SEARCHED) {
                message = Constants.Handler.SEARCHED;
                // Clearing before the write means the device's answer is assembled from an empty
                // buffer.
                receiveDataList.clear();
                byte[] order1 = new byte[7];
                order1[0] = Utils.convertHexToByte("93");
                order1[1] = Utils.convertHexToByte("10");
                order1[2] = Utils.convertHexToByte("04");
                order1[3] = Utils.convertHexToByte("10");
                order1[4] = Utils.convertHexToByte("40");
                order1[5] = Utils.convertHexToByte("50");
                order1[6] = Utils.convertHexToByte("AA");
                mBluetoothController.write(order1);
            } else if (msg.what == Constants.Handler.RECEIVED) {
                message = Constants.Handler.RECEIVED;
                // The spinner is hidden once the ID arrives, even though records are still being
                // read.
                showProgress(View.GONE);
                receiveDataList.clear();
                byte[] order1 = new byte[7];
                order1[0] = Utils.convertHexToByte("93");
                order1[1] = Utils.convertHexToByte("10");
                order1[2] = Utils.convertHexToByte("04");
                order1[3] = Utils.convertHexToByte("10");
                order1[4] = Utils.convertHexToByte("60");
                order1[5] = Utils.convertHexToByte("70");
                order1[6] = Utils.convertHexToByte("AA");
                mBluetoothController.write(order1);
                FileUtils.appendStringToFile("\n\n" + DateUtils.getAccuracySimpleDateFormat().format(new Date()) + "\nWRITE " + Arrays.toString(order1), FileUtils.getFileName());
                LogUtils.debug("WRITE "+ Arrays.toString(order1));
            } else if (msg.what == Constants.Handler.END_COMM) {
                LogUtils.debug("ENDCOMM_CLEAR");
                message = Constants.Handler.END_COMM;
                receiveDataList.clear();
                byte[] order1 = new byte[7];
                order1[0] = Utils.convertHexToByte("93");
                order1[1] = Utils.convertHexToByte("10");
                order1[2] = Utils.convertHexToByte("04");
                order1[3] = Utils.convertHexToByte("10");
                order1[4] = Utils.convertHexToByte("40");
                order1[5] = Utils.convertHexToByte("50");
                order1[6] = Utils.convertHexToByte("AA");
                mBluetoothController.write(order1);
                compareWithDate();
            } else if (msg.what == Constants.Handler.START_SERVER) {
                // Posted by the get-data button; puts the controller into its listening mode.
                startAsServer();
            } else if (msg.what == Constants.Handler.COUNTER_TIME) {
                // timeout while waiting for data
                gettingData = false;
                // Only this step clears gettingData; a completed exchange instead removes this
                // message and closes the activity.
                showProgress(View.GONE);
                ToastUtils.showTextShort(ClassicBluetoothActivity.this, getResources().getString(R.string.please_try_again));
            } else if (msg.what == Constants.Handler.REFRESH_VIEW) {
                G6PDModel g6PDModel = (G6PDModel) msg.obj;
                // compareWithDate sends null when no record was decoded; nothing is shown then and
                // the pending timeout still fires later.
                if (g6PDModel == null) {
                    return;
                }
                // Cancelling the timeout here keeps a late COUNTER_TIME from showing the retry
                // toast after data has arrived.
                mHandler.removeMessages(Constants.Handler.COUNTER_TIME);
                mHandler.removeMessages(Constants.Handler.START_SERVER);
                // refreshViews also finishes the activity with RESULT_OK, so this step ends the
                // session.
                refreshViews(g6PDModel);
                LogUtils.debug("****TEST****");
            } else if (msg.what == Constants.Handler.NOT_RECEIVE_ALL_DATA_BUT_REFRESH_VIEW) {
                // Logs the partial buffer with its size, then shows the newest record collected so
                // far.
                FileUtils.appendStringToFile("\n\n" + DateUtils.getAccuracySimpleDateFormat().format(new Date()) + "\nNOT_RECEIVE_ALL_DATA " + receiveDataList + " LIST SIZE " + receiveDataList.size(), FileUtils.getFileName());
                LogUtils.debug("NOT_RECEIVE_ALL_DATA_BUT_REFRESH_VIEW");
                compareWithDate();
            }
        }
    };

    /**
     * Receives the controller's callbacks; most view changes in it are wrapped in runOnUiThread.
     */
    private BluetoothListener mListener = new BluetoothListener() {

        @Override
        public void onActionStateChanged(int preState, int state) {
            LogUtils.debug(preState, state);
            // Scanning starts only on a transition into ON, which is how the scan begins after
            // initBT asked to switch Bluetooth on.
            if (state == BluetoothAdapter.STATE_ON && preState != BluetoothAdapter.STATE_ON) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startScan();
                    }
                });
            }
        }

        @Override
        public void onActionDiscoveryStateChanged(String state) {
            LogUtils.debug(state);
            // The spinner follows discovery: shown when it starts, hidden with a toast when it
            // ends.
            if (state.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                showProgress(View.VISIBLE);
            } else if (state.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                showProgress(View.GONE);
                Toast.makeText(ClassicBluetoothActivity.this, "scan finished!", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onActionScanModeChanged(int preScanMode, int scanMode) {
            LogUtils.debug(TAG, "preScanMode:" + preScanMode + ", scanMode:" + scanMode);
        }

        @Override
        public void onBluetoothServiceStateChanged(int state) {
            LogUtils.debug(TAG, "bluetooth service state:" + state);
            // 3: connected, 4: disconnected
            if (state == 3) {
                ClassicBluetoothActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ClassicBluetoothActivity.this.state.setImageResource(R.mipmap.ic_state_connected);
                        ToastUtils.showTextShort(ClassicBluetoothActivity.this, getResources().getString(R.string.status_connected));
                    }
                });
            } else if (state == 4) {
                ClassicBluetoothActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ClassicBluetoothActivity.this.state.setImageResource(R.mipmap.ic_state_disconnected);
                        ToastUtils.showTextShort(ClassicBluetoothActivity.this, getResources().getString(R.string.status_disconnected));
                    }
                });
            }
        }

        @Override
        public void onActionDeviceFound(final BluetoothDevice device, short rssi) {
            LogUtils.debug("DEVICE_" + device.getName(), device.getAddress(), device.getBondState());
            final String device_name = device.getName();
            // Only names containing "SDB" are taken; the MAC and name are saved to preferences so
            // startScan can show the name and look up the device next time, and a connection is
            // opened at once.
            if (device_name != null && device_name.contains("SDB")) {
                containsDevice = true;
                SharedPrefsUtils.setStringPreference(ClassicBluetoothActivity.this, "MAC_ADDRESS", device.getAddress());
                SharedPrefsUtils.setStringPreference(ClassicBluetoothActivity.this, "DEVICE_NAME", device_name);
                connect(device.getAddress());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An existing model, for example one made by the ID packet, is kept so its
                        // ID is not lost.
                        if (deviceModel == null) {
                            deviceModel = new DeviceModel();
                            deviceModel.setName(device_name);
                            deviceModel.setMacAddress(device.getAddress());
                        }
                        deviceName.setText(device_name);
                    }
                });
            }
        }

        @Override
        public void onReadData(final BluetoothDevice device, final byte[] data) {
            // Bytes are appended across callbacks until one of the branches below recognises a
            // complete packet.
            for (int i = 0; i < data.length; i++) {
                byte b = data[i];
                receiveDataList.add(b);
            }
            // packets end with 0xAA; byte 3 (and byte 4) identify the command
            if (receiveDataList.size() >= 7) {
                // Checked first and without the 0xAA end test, so any buffer of seven or more
                // bytes with 0x10 and 0x30 at positions 3 and 4 counts as the search reply.
                if (Utils.convertByteToHex(receiveDataList.get(3)).equals("0x10") && Utils.convertByteToHex(receiveDataList.get(4)).equals("0x30")) {
                    FileUtils.appendStringToFile("\n\n" + DateUtils.getAccuracySimpleDateFormat().format(new Date()) + "\nSEARCHING " + receiveDataList, FileUtils.getFileName());
                    mHandler.sendEmptyMessageDelayed(Constants.Handler.SEARCHED, 0);
                } else if (receiveDataList.size() >= 37 && Utils.convertByteToHex(receiveDataList.get(3)).equals("0x30") && receiveDataList.get(receiveDataList.size() - 1) == Byte.valueOf((byte) 170)) {
                    // device id packet: total counts in bytes 4-5, sequence number in byte 9, id in bytes 10-12
                    LogUtils.debug("SENDING_ID " + receiveDataList);
                    FileUtils.appendStringToFile("\n\n" + DateUtils.getAccuracySimpleDateFormat().format(new Date()) + "\nSENDING ID " + receiveDataList, FileUtils.getFileName());
                    String temp = "";
                    for (int i = 0; i < receiveDataList.size(); i++) {
                        temp = temp + receiveDataList.get(i) + " , ";
                    }
                    // Bytes are kept as signed decimals, so 0x01 0x2C is stored as "1 44".
                    noOfTotalMeasureData = receiveDataList.get(4) + " " + receiveDataList.get(5);
                    FileUtils.appendStringToFile("\n\n" + DateUtils.getAccuracySimpleDateFormat().format(new Date()) + "\nTOTAL " + receiveDataList.get(4) + "  " + receiveDataList.get(5), FileUtils.getFileName());
                    sequenceNumber = receiveDataList.get(9);
                    // A new ID packet starts a fresh session, so records decoded earlier are
                    // dropped.
                    g6pdDataList.clear();
                    // The three ID bytes are upper-cased hex joined without separators; bytes
                    // rendering as "0a", "1b", "2c" give the ID "0A1B2C".
                    final String id1 = Utils.convertByteToHexWithout0X(receiveDataList.get(10)).toUpperCase();
                    final String id2 = Utils.convertByteToHexWithout0X(receiveDataList.get(11)).toUpperCase();
                    final String id3 = Utils.convertByteToHexWithout0X(receiveDataList.get(12)).toUpperCase();
                    FileUtils.appendStringToFile("\n\n" + DateUtils.getAccuracySimpleDateFormat().format(new Date()) + "\nID " + id1 + " " + id2 + " " + id3, FileUtils.getFileName());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The saved name wins over the discovered one, and when none is saved
                            // the label falls back to "SDB".
                            String deviceNameStr = SharedPrefsUtils.getStringPreference(ClassicBluetoothActivity.this, "DEVICE_NAME");
                            if (deviceModel != null) {
                                deviceModel.setId(id1 + id2 + id3);
                                if (deviceNameStr != null) {
                                    deviceModel.setName(deviceNameStr);
                                }
                            } else {
                                deviceModel = new DeviceModel();
                                deviceModel.setId(id1 + id2 + id3);
                                if (deviceNameStr != null) {
                                    deviceModel.setName(deviceNameStr);
                                }
                            }
                            if (deviceNameStr != null && !deviceNameStr.isEmpty()) {
                                deviceName.setText(deviceNameStr + " / " + getResources().getString(R.string.id)+" "+id1 + id2 + id3);
                            } else {
                                deviceName.setText("SDB"+ " / " + getResources().getString(R.string.id)+" "+ id1 + id2 + id3);
                            }
                        }
                    });
                    LogUtils.debug("RECEIVED*****" + "SENDING ID*****" + sequenceNumber, "ID : " + id1 + " " + id2 + " " + id3 + " total measure data " + noOfTotalMeasureData);
                    // Moves to the data phase: the RECEIVED step clears the buffer and sends the
                    // data-phase frame.
                    mHandler.sendEmptyMessageDelayed(Constants.Handler.RECEIVED, 0);
                } else if (Utils.convertByteToHex(receiveDataList.get(3)).equals("0x21") && receiveDataList.get(receiveDataList.size() - 1) == Byte.valueOf((byte) 170)) {
                    // measurement data packet
                    LogUtils.debug("SEND DATA " + receiveDataList);
                    // Decoding runs on a background thread through AsyncTask, which reads
                    // receiveDataList there and then posts RECEIVED, which clears the buffer.
                    new GetDataAsyncTask().execute();
                } else if ((Utils.convertByteToHex(receiveDataList.get(3)).equals("0x10") && Utils.convertByteToHex(receiveDataList.get(4)).equals("0x70") && receiveDataList.get(receiveDataList.size() - 1) == Byte.valueOf((byte) 170))) {
                    // end of communication
                    LogUtils.debug("RECEIVED*****" + "END COMM*****");
                    FileUtils.appendStringToFile("\n\n" + DateUtils.getAccuracySimpleDateFormat().format(new Date()) + "\nEnd Comm  LIST SIZE  " + g6pdDataList.size(), FileUtils.getFileName());
                    // END_COMM writes the closing frame and selects the record to display.
                    mHandler.sendEmptyMessageDelayed(Constants.Handler.END_COMM, 0);
                }
            }
        }
    };

    /**
     * Decodes one measurement packet from receiveDataList into a G6PDModel appended to
     * g6pdDataList. It acts only in the data phase and only when the buffer length equals
     * Constants.MEASURE_DATA_SIZE; a packet of any other length is left undecoded, while the
     * caller still posts RECEIVED and so clears it.
     */
    private void getMeasureData() {
        if (message == Constants.Handler.RECEIVED && receiveDataList.size() == Constants.MEASURE_DATA_SIZE) {
            LogUtils.debug(receiveDataList);
            LogUtils.debug("RECEIVED SIZE "+receiveDataList.size(),receiveDataList.get(7));
            if (receiveDataList.size() > 24) {
                final byte bytes16 = receiveDataList.get(16);
                final byte bytes18 = receiveDataList.get(18);
                String sequence = String.valueOf(receiveDataList.get(7));
                // Byte 7 is read unsigned through its hex text: 0x9C renders as "9C" and gives
                // 156, whereas the logged sequence string shows the signed value -100.
                int sequence_no = Utils.convertHexToDecimal(Utils.convertByteToHexWithout0X(receiveDataList.get(7).byteValue()));
                String sequenceTime = "";
                if (receiveDataList.size() > 14) {
                    // The timestamp is "20" plus the year byte in decimal, then month, day, hour,
                    // minute and second from bytes 10 to 14 through Utils.addZero, in the
                    // yyyy-MM-dd HH:mm:ss shape that compareWithDate parses.
                    String year = String.valueOf(receiveDataList.get(9));
                    String month = Utils.addZero(receiveDataList.get(10));
                    String date = Utils.addZero(receiveDataList.get(11));
                    String hr = Utils.addZero(receiveDataList.get(12));
                    String min = Utils.addZero(receiveDataList.get(13));
                    String sec = Utils.addZero(receiveDataList.get(14));
                    sequenceTime = "20" + year + "-" + month + "-" + date + " " + hr + ":" + min + ":" + sec;
                }

                // Bytes 23 and 24 are joined as hex text and divided by 10 in integer math: if
                // they render as "01" and "2C", "012C" is 300, giving 30; a value of 305 would
                // also give 30.
                int temparature = Utils.convertHexToDecimal(Utils.convertByteToHexWithout0X(receiveDataList.get(23).byteValue()) + Utils.convertByteToHexWithout0X(receiveDataList.get(24).byteValue())) / 10;
                LogUtils.debug("TEMPERATURE_"+temparature,Utils.convertByteToHexWithout0X(receiveDataList.get(23).byteValue()),Utils.convertByteToHexWithout0X(receiveDataList.get(24).byteValue()),receiveDataList.get(23),receiveDataList.get(24));

                // Each value is a single byte read unsigned and divided by 10.0: byte 16 rendering
                // as "7D" is 125, giving 12.5.
                final double value_tb = Utils.convertHexToDecimal(Utils.convertByteToHexWithout0X(bytes16)) / 10.0;
                final double value_ub = Utils.convertHexToDecimal(Utils.convertByteToHexWithout0X(bytes18)) / 10.0;
                G6PDModel g6PDModel = new G6PDModel();
                g6PDModel.setHemoglobinTHbgdlValue(value_tb);
                g6PDModel.setG6pdUghbValue(value_ub);
                g6PDModel.setUpdatedTime(sequenceTime);
                g6PDModel.setSequenceNumber(String.valueOf(sequence_no));
                g6PDModel.setTemperature(temparature);
                // Records are appended in arrival order; finishActivity treats the last one as
                // "record" when allRecords is false.
                g6pdDataList.add(g6PDModel);
                FileUtils.appendStringToFile("\n\n" + DateUtils.getAccuracySimpleDateFormat().format(new Date()) + "\nVALUE time : " + sequenceTime + "  tb : " + value_tb + " ub : " + value_ub + " sequence : " + receiveDataList.get(4) + "  " + receiveDataList.get(5) + "  " + receiveDataList.get(6)+ "  " + receiveDataList.get(7), FileUtils.getFileName());
                LogUtils.debug("RECORD SIZE " + g6pdDataList.size(), value_tb, value_ub, sequence, sequenceNumber);
            }
        }
    }

    /**
     * Chooses the record to display and posts it as REFRESH_VIEW. Each record's time is compared
     * with the time of the record before it (lastTime); a record is taken when there is no earlier
     * time or when its time is later. For times in the order 10:00, 12:00, 11:00 it picks 10:00,
     * then 12:00, and keeps 12:00 because 11:00 is not later than 12:00. lastTime survives the
     * call, so on a later call the first record is compared with the last time seen before.
     */
    private void compareWithDate() {
        G6PDModel latest = null;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date lastDate = null, DLTdate = null;
        for (int i = 0; i < g6pdDataList.size(); i++) {
            G6PDModel model = g6pdDataList.get(i);
            try {
                DLTdate = formatter.parse(model.getUpdatedTime());
                if (!lastTime.isEmpty()) {
                    lastDate = formatter.parse(lastTime);
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (lastDate == null || lastDate.getTime() < DLTdate.getTime())
                latest = model;

            // Updated for every record, not only the chosen one, so each comparison is against the
            // previous entry.
            lastTime = model.getUpdatedTime();
        }
        Message message = new Message();
        message.obj = latest;
        message.what = Constants.Handler.REFRESH_VIEW;
        // Posted rather than called, so the refresh runs as its own step on the handler after this
        // one.
        mHandler.sendMessageDelayed(message, 0);
    }
    /**
     * Shows the chosen record and ends the session. Haemoglobin above 25 shows the hi string and
     * below 4 shows the lo string; G6PD above 20 shows hi, otherwise it becomes n/a whenever
     * haemoglobin was out of range. For example, 3.5 and 10.0 show lo and n/a, while 30.0 and 25.0
     * show hi and hi.
     */
    private void refreshViews(final G6PDModel g6PDModel) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean contains = false;
                String tb = "" + (g6PDModel.getHemoglobinTHbgdlValue());
                String ub = "" + (g6PDModel.getG6pdUghbValue());
                if (g6PDModel.getHemoglobinTHbgdlValue() > 25) {
                    contains = true;
                    tb = getResources().getString(R.string.hi_value);
                } else if (g6PDModel.getHemoglobinTHbgdlValue() < 4) {
                    contains = true;
                    tb = getResources().getString(R.string.lo_value);
                }
                if (g6PDModel.getG6pdUghbValue() > 20) {
                    ub = getResources().getString(R.string.hi_value);
                } else if (contains) {
                    ub = getResources().getString(R.string.na_value);
                }
                valueTb.setText(tb + " " + getResources().getString(R.string.unit_tb));
                value.setText(ub + " " + getResources().getString(R.string.unit));
                updatedTime.setText(g6PDModel.getUpdatedTime() + " / " + g6PDModel.getTemperature() + getResources().getString(R.string.temperature_unit));
            }
        });
        // -1 equals Activity.RESULT_OK, so this returns the device and records; the view update
        // above is queued on the UI thread first.
        finishActivity(-1);
    }


    private void startAsServer() {
        mBluetoothController.startAsServer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views must exist before initValue attaches listeners, and both lists must
        // exist before initBT can start a scan whose callbacks write to them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classicbt);
        getIntentValue();
        initViews();
        initValue();
        initBT();
    }

    private void getIntentValue() {
        // Defaults to false, which returns only the last decoded record.
        allRecords = getIntent().getBooleanExtra("allRecords",false);
    }

    private void initViews() {
        progressBar = (DoubleArcProgress) findViewById(R.id.circular_progress_bar);
        getData = (Button) findViewById(R.id.get_data);
        cancelBtn = (Button) findViewById(R.id.cancel);
        backBtn = (ImageView) findViewById(R.id.back_button);
        history = (TextView) findViewById(R.id.history);
        send = (TextView) findViewById(R.id.send);
        value = (TextView) findViewById(R.id.value);
        valueTb = (TextView) findViewById(R.id.valueTb);
        updatedTime = (TextView) findViewById(R.id.time);
        deviceName = (TextView) findViewById(R.id.device_name);
        state = (ImageView) findViewById(R.id.state);
        id_2 = (TextView) findViewById(R.id.id);
    }

    private void initBT() {
        mBluetoothController = BluetoothController.getInstance().build(this);
        // Fixed service UUID the controller uses for its connections.
        mBluetoothController.setAppUuid(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        mBluetoothController.setBluetoothListener(mListener);
        // When Bluetooth is off, only a request to turn it on is made here; scanning starts
        // once the listener reports that Bluetooth is on.
        if (mBluetoothController.isAvailable() && mBluetoothController.isEnabled()) {
            startScan();
        } else {
            mBluetoothController.openBluetooth();
        }
    }

    private void initValue() {
        receiveDataList = new ArrayList<>();
        g6pdDataList = new ArrayList<>();
        cancelBtn.setOnClickListener(this);
        getData.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        history.setOnClickListener(this);
        send.setOnClickListener(this);
    }

    private void connect(String address) {
        mBluetoothController.connect(address);
    }

    private void startScan() {
        // Location permission is requested on Android 6.0 and later; the request returns at once
        // and the code below runs without waiting for the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
            }
        }
        String deviceMac = SharedPrefsUtils.getStringPreference(this, "MAC_ADDRESS");
        String deviceNameStr = SharedPrefsUtils.getStringPreference(this, "DEVICE_NAME");
        BluetoothDevice bluetoothDevice = null;
        if (deviceMac != null && !deviceMac.isEmpty()) {
            // The device looked up by saved MAC is only logged below.
            bluetoothDevice = mBluetoothController.findDeviceByMac(deviceMac);
        }
        if (deviceNameStr != null && !deviceNameStr.isEmpty()) {
            deviceName.setText(deviceNameStr);
        }
        // Reset before checking the bonded list, so a device unpaired since the last scan no
        // longer counts.
        containsDevice = false;
        Set<BluetoothDevice> bondedDevices = mBluetoothController.getBondedDevices();
        Iterator<BluetoothDevice> bluetoothDeviceIterator = bondedDevices.iterator();
        while (bluetoothDeviceIterator.hasNext()) {
            BluetoothDevice bluetoothDevice1 = bluetoothDeviceIterator.next();
            LogUtils.debug("bounded_" + bluetoothDevice1.getName());
            // A bonded device whose name contains "SDB" is enough to skip discovery.
            if (bluetoothDevice1.getName() != null && bluetoothDevice1.getName().contains("SDB")) {
                containsDevice = true;
            }
        }
        LogUtils.debug(bluetoothDevice, containsDevice);
        // With a paired device present no discovery or connect is made here; the exchange relies
        // on the listening mode started by the get-data button.
        if (containsDevice) {
            showProgress(View.GONE);
        } else {
            mBluetoothController.startScan();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        release();
    }

    /**
     * Disconnects before releasing the controller, and only if initBT created it.
     */
    private void release() {
        if (mBluetoothController != null) {
            mBluetoothController.disconnect();
            mBluetoothController.release();
        }
    }

    @Override
    public void onClick(View v) {
        // Back and cancel both return RESULT_CANCELED with an empty intent.
        if (v.getId() == backBtn.getId() || v.getId() == cancelBtn.getId()) {
            finishActivity(RESULT_CANCELED);
        } else if (v.getId() == getData.getId()) {
            if (gettingData) {
                return;
            }
            // Starts listening at once and arms the timeout of Constants.COUNTER_TIME;
            // REFRESH_VIEW cancels that timeout when data arrives in time.
            if (containsDevice) {
                gettingData = true;
                mHandler.sendEmptyMessageDelayed(Constants.Handler.START_SERVER, 0);
                mHandler.sendEmptyMessageDelayed(Constants.Handler.COUNTER_TIME, Constants.COUNTER_TIME);
                showProgress(View.VISIBLE);
            } else {
                ToastUtils.showTextShort(this, getResources().getString(R.string.hint_get_paired));
            }
        } else if (v.getId() == history.getId()) {
            Intent i = new Intent();
            i.setClass(this, ClassicBluetoothHistoryActivity.class);
            Gson gson = new Gson();
            // The current session's records travel to the history screen as JSON under "RECORD".
            String recordValue = gson.toJson(g6pdDataList);
            i.putExtra("RECORD", recordValue);
            startActivity(i);

        } else if (v.getId() == send.getId()) {
            // Hands the log file that every protocol step appends to over to Utils.sendMail.
            Utils.sendMail(this,"logs@mail.example","G6PD LOG FILE",FileUtils.getFileName(),null);
        }
    }

    private void showProgress(int visibility) {
        progressBar.setVisibility(visibility);
    }


    @Override
    public void finishActivity(int requestCode) {
        LogUtils.debug(TAG);
        mHandler.removeMessages(Constants.Handler.START_SERVER);
        mHandler.removeMessages(Constants.Handler.COUNTER_TIME);
        Intent intent = new Intent();
        Gson gson = new Gson();
        if (requestCode == RESULT_OK) {
            if (deviceModel != null) {
                String deviceModelString = gson.toJson(deviceModel);
                intent.putExtra("device", deviceModelString);
            }
            if(allRecords) {
                String records = gson.toJson(g6pdDataList);
                intent.putExtra("records", records);
            }
            else {
                String record = gson.toJson(g6pdDataList.get(g6pdDataList.size() - 1));
                intent.putExtra("record", record);
            }
        }
        setResult(requestCode, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed starts finishing, and the call after it records RESULT_CANCELED
        // through finishActivity.
        super.onBackPressed();
        finishActivity(RESULT_CANCELED);
    }
    /**
     * Runs getMeasureData and its file logging off the main thread, then posts RECEIVED; it
     * returns an empty string.
     */
    class GetDataAsyncTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            FileUtils.appendStringToFile("\n\n" + DateUtils.getAccuracySimpleDateFormat().format(new Date()) + "\nDATA - " + receiveDataList, FileUtils.getFileName());
            getMeasureData();
            // Posted even when getMeasureData skipped the packet, so the buffer is always cleared
            // and the data-phase frame is written again.
            mHandler.sendEmptyMessageDelayed(Constants.Handler.RECEIVED, 0);
            return "";
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        public void onPostExecute(String result) {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }
    }
}

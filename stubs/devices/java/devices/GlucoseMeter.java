// Stand-in for a Bluetooth LE glucose meter (Bluetooth SIG Glucose Profile), for Robolectric tests.
// It drives Robolectric 4.18.1's Bluetooth shadows; the app's own BleManager does the real work.
package devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * A glucose meter that advertises the Glucose service (0x1808), accepts a GATT connection and a
 * bond, and answers a Record Access Control Point request "report stored records" with one Glucose
 * Measurement notification per stored record (in sequence order) followed by the RACP response.
 *
 * <pre>
 *   GlucoseMeter meter = new GlucoseMeter("Meter 1234", "00:11:22:33:44:55")
 *           .addRecord(1, time1, 105f)      // mg/dL, sent in kg/L as the profile allows
 *           .addRecord(2, time2, 98f);
 *   meter.install(context);                 // before the glucose screens start scanning
 *   ... start the screens, shadowOf(getMainLooper()).idle() after each step ...
 * </pre>
 * All notifications are posted to the main looper, so they arrive when the test idles it.
 * Grant the app its Bluetooth and location permissions in the test (shadowOf(app).grantPermissions).
 */
public class GlucoseMeter {

    public static final UUID GLUCOSE_SERVICE = uuid16(0x1808);
    public static final UUID GLUCOSE_MEASUREMENT = uuid16(0x2A18);
    public static final UUID GLUCOSE_MEASUREMENT_CONTEXT = uuid16(0x2A34);
    public static final UUID GLUCOSE_FEATURE = uuid16(0x2A51);
    public static final UUID RECORD_ACCESS_CONTROL_POINT = uuid16(0x2A52);
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = uuid16(0x2902);

    private static final int RACP_REPORT_STORED_RECORDS = 0x01;
    private static final int RACP_RESPONSE_CODE = 0x06;
    private static final int OPERATOR_ALL = 0x01;
    private static final int OPERATOR_FIRST = 0x05;
    private static final int OPERATOR_LAST = 0x06;
    private static final int RESPONSE_SUCCESS = 0x01;
    private static final int RESPONSE_OP_CODE_NOT_SUPPORTED = 0x02;
    private static final int RESPONSE_OPERATOR_NOT_SUPPORTED = 0x04;
    private static final int RESPONSE_NO_RECORDS = 0x06;

    private final String name;
    private final String address;
    private final List<byte[]> records = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean paired;
    private int rssi = -55;

    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic measurement;
    private BluetoothGattCharacteristic racp;
    private final List<byte[]> racpRequests = new ArrayList<>();
    private int connections;

    public GlucoseMeter(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /**
     * Stores a record: sequence number, base time and a concentration in mg/dL (sent as kg/L).
     */
    public GlucoseMeter addRecord(int sequenceNumber, Calendar time, float mgdl) {
        records.add(measurement(sequenceNumber, time, mgdl));
        return this;
    }

    /**
     * Stores a record given as the raw Glucose Measurement value.
     */
    public GlucoseMeter addMeasurement(byte[] value) {
        records.add(value.clone());
        return this;
    }

    /**
     * Already bonded with the phone when the app starts (it then skips the pairing screens).
     */
    public GlucoseMeter paired(boolean paired) {
        this.paired = paired;
        return this;
    }

    /**
     * Turns the phone's Bluetooth on with LE support, makes this meter known to the adapter and
     * puts its advertisement in the LE scanner, so that the app's next scan finds it.
     */
    public BluetoothDevice install(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        // createBond() succeeds and leaves the device bonded (BOND_BONDED, 12)
        shadowDevice.setCreatedBond(true);
        shadowDevice.setBondState(paired ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        shadowDevice.setGattConnectionInterceptor(this::onNewGattConnection);

        ScanRecord scanRecord = ScanRecord.parseFromBytes(advertisement());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, scanRecord, rssi, SystemClock.elapsedRealtimeNanos()));
        return device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The app's latest GATT connection to this meter, or null. */
    public BluetoothGatt getGatt() {
        return gatt;
    }

    public int getConnectionCount() {
        return connections;
    }

    /** The RACP requests the app wrote, in order, e.g. {0x01, 0x01} for "all records". */
    public List<byte[]> getRacpRequests() {
        return racpRequests;
    }

    /** The meter drops the connection (status 19, disconnected by the remote device). */
    public void disconnect() {
        if (gatt == null || appCallback == null)
            return;
        final BluetoothGatt current = gatt;
        mainHandler.post(() -> appCallback.onConnectionStateChange(current, 19, BluetoothGatt.STATE_DISCONNECTED));
    }

    /**
     * Glucose Measurement value (0x2A18): flags 0x0B (time offset, concentration with type and
     * location, units kg/L, status annunciation), sequence number, base time, time offset 0,
     * SFLOAT concentration (mg/dL × 10^-5 kg/L), capillary whole blood / finger, status 0.
     */
    public static byte[] measurement(int sequenceNumber, Calendar time, float mgdl) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x0B);
        writeUint16(out, sequenceNumber);
        writeUint16(out, time.get(Calendar.YEAR));
        out.write(time.get(Calendar.MONTH) + 1);
        out.write(time.get(Calendar.DAY_OF_MONTH));
        out.write(time.get(Calendar.HOUR_OF_DAY));
        out.write(time.get(Calendar.MINUTE));
        out.write(time.get(Calendar.SECOND));
        writeUint16(out, 0);
        writeUint16(out, sfloat(Math.round(mgdl), -5));
        out.write(0x11);
        writeUint16(out, 0);
        return out.toByteArray();
    }

    /** SFLOAT with a 12-bit signed mantissa and a 4-bit signed exponent. */
    public static int sfloat(int mantissa, int exponent) {
        return ((exponent & 0x0F) << 12) | (mantissa & 0x0FFF);
    }

    private byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // flags: LE general discoverable, BR/EDR not supported
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        // complete list of 16-bit service UUIDs: 0x1808
        out.write(3);
        out.write(0x03);
        writeUint16(out, 0x1808);
        // complete local name
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }

    private void onNewGattConnection(final BluetoothGatt newGatt) {
        connections++;
        gatt = newGatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(GLUCOSE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        measurement = characteristic(GLUCOSE_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
        BluetoothGattCharacteristic context = characteristic(GLUCOSE_MEASUREMENT_CONTEXT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
        BluetoothGattCharacteristic feature = characteristic(GLUCOSE_FEATURE, BluetoothGattCharacteristic.PROPERTY_READ, false);
        feature.setValue(new byte[]{0x00, 0x00});
        racp = characteristic(RECORD_ACCESS_CONTROL_POINT,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE, true);
        service.addCharacteristic(measurement);
        service.addCharacteristic(context);
        service.addCharacteristic(feature);
        service.addCharacteristic(racp);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(measurement);
        shadowGatt.allowCharacteristicNotification(context);
        shadowGatt.allowCharacteristicNotification(racp);

        // The shadow calls back synchronously; the meter answers the app's writes through this.
        appCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new MeterSide());
        // The link comes up after connectGatt has returned, as on a phone.
        mainHandler.post(() -> shadowOf(newGatt).notifyConnection(address));
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties, boolean configurable) {
        int permissions = (properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                ? BluetoothGattCharacteristic.PERMISSION_WRITE : BluetoothGattCharacteristic.PERMISSION_READ;
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, permissions);
        if (configurable) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    private void onRacpWritten(byte[] request) {
        racpRequests.add(request.clone());
        final BluetoothGatt current = gatt;
        if (request.length < 2 || (request[0] & 0xFF) != RACP_REPORT_STORED_RECORDS) {
            int opCode = request.length > 0 ? request[0] & 0xFF : 0;
            mainHandler.post(() -> indicate(current, racp, racpResponse(opCode, RESPONSE_OP_CODE_NOT_SUPPORTED)));
            return;
        }
        final List<byte[]> selected = new ArrayList<>();
        int operator = request[1] & 0xFF;
        if (operator == OPERATOR_ALL) {
            selected.addAll(records);
        } else if (operator == OPERATOR_LAST && !records.isEmpty()) {
            selected.add(records.get(records.size() - 1));
        } else if (operator == OPERATOR_FIRST && !records.isEmpty()) {
            selected.add(records.get(0));
        } else if (operator != OPERATOR_LAST && operator != OPERATOR_FIRST) {
            mainHandler.post(() -> indicate(current, racp, racpResponse(RACP_REPORT_STORED_RECORDS, RESPONSE_OPERATOR_NOT_SUPPORTED)));
            return;
        }
        mainHandler.post(() -> {
            for (byte[] record : selected)
                indicate(current, measurement, record);
            indicate(current, racp, racpResponse(RACP_REPORT_STORED_RECORDS,
                    selected.isEmpty() ? RESPONSE_NO_RECORDS : RESPONSE_SUCCESS));
        });
    }

    private static byte[] racpResponse(int requestOpCode, int responseCode) {
        return new byte[]{RACP_RESPONSE_CODE, 0x00, (byte) requestOpCode, (byte) responseCode};
    }

    /** A notification or indication from the meter, in the form Android 13+ delivers it. */
    private void indicate(BluetoothGatt target, BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        appCallback.onCharacteristicChanged(target, characteristic, Arrays.copyOf(value, value.length));
    }

    private static void writeUint16(ByteArrayOutputStream out, int value) {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    private static UUID uuid16(int shortUuid) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    /**
     * Passes every callback on to the app, and answers writes to the RACP.
     */
    private class MeterSide extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            appCallback.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            appCallback.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            appCallback.onCharacteristicWrite(g, c, status);
            if (RECORD_ACCESS_CONTROL_POINT.equals(c.getUuid()) && c.getValue() != null)
                onRacpWritten(c.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            appCallback.onCharacteristicChanged(g, c);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            appCallback.onCharacteristicChanged(g, c, value);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            appCallback.onDescriptorRead(g, d, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            appCallback.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            appCallback.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int remoteRssi, int status) {
            appCallback.onReadRemoteRssi(g, remoteRssi, status);
        }
    }
}

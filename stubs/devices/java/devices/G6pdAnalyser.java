// Stand-in for the G6PD analyser (classic Bluetooth, serial port profile), for Robolectric tests.
// It drives Robolectric 4.18.1's Bluetooth shadows; the app's own BluetoothController does the real work.
package devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * A G6PD analyser named "SDB…" that sends its stored measurements over RFCOMM in the packet
 * exchange the app's ClassicBluetoothActivity reads:
 * <pre>
 *   analyser → app                         app → analyser
 *   hello   93 10 04 10 30 20 AA           ack           93 10 04 10 40 50 AA
 *   ID      37 bytes, [3]=30 … AA          request next  93 10 04 10 60 70 AA
 *   record  29 bytes, [3]=21 … AA          request next
 *   …one record at a time…
 *   end     93 10 04 10 70 60 AA           ack
 * </pre>
 * Packets are 93 10 &lt;length of the rest&gt; &lt;command&gt; &lt;payload&gt; &lt;XOR of command and
 * payload&gt; AA. A record holds the sequence number at [7], YY MM DD hh mm ss at [9..14],
 * haemoglobin ×10 g/dL at [16], G6PD ×10 U/g Hb at [18] and the temperature ×10 °C, big-endian, at
 * [23..24].
 * <pre>
 *   G6pdAnalyser analyser = new G6pdAnalyser("SDB-01", "00:11:22:33:44:66", 0x0A0B0C)
 *           .addRecord(time1, 13.5, 10.2, 25.0).addRecord(time2, 14.1, 9.8, 25.5);
 *   analyser.install(true);           // paired: the app waits for the analyser to connect in
 *   ... start ClassicBluetoothActivity, idle, click Get data, idle ...
 *   analyser.connect();               // accepts the app's listening socket (or uses its client link)
 *   analyser.sendReadings(5000);      // the whole exchange; the activity then finishes
 * </pre>
 * Call connect and sendReadings on the test (main) thread: they idle the main looper while they
 * wait for the app.
 */
public class G6pdAnalyser {

    public static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final int COMMAND_LENGTH = 7;
    private static final int STATE_CONNECTED = 3;

    private final String name;
    private final String address;
    private final int id;
    private final List<byte[]> records = new ArrayList<>();
    private final List<byte[]> commands = new ArrayList<>();
    private BluetoothDevice device;
    private BluetoothSocket socket;
    private OutputStream toApp;
    private InputStream fromApp;

    /**
     * @param name    Bluetooth name; the app only takes devices whose name contains "SDB"
     * @param id      the analyser id, three bytes (shown by the app as six hex digits)
     */
    public G6pdAnalyser(String name, String address, int id) {
        this.name = name;
        this.address = address;
        this.id = id;
    }

    /**
     * Stores a measurement; the values are sent with one decimal.
     */
    public G6pdAnalyser addRecord(Calendar time, double haemoglobinGdl, double g6pdUgHb, double temperatureC) {
        int sequence = records.size() + 1;
        int temperature = (int) Math.round(temperatureC * 10);
        byte[] payload = new byte[23];
        payload[3] = (byte) sequence;                                // [7]
        payload[5] = (byte) (time.get(Calendar.YEAR) % 100);        // [9]
        payload[6] = (byte) (time.get(Calendar.MONTH) + 1);
        payload[7] = (byte) time.get(Calendar.DAY_OF_MONTH);
        payload[8] = (byte) time.get(Calendar.HOUR_OF_DAY);
        payload[9] = (byte) time.get(Calendar.MINUTE);
        payload[10] = (byte) time.get(Calendar.SECOND);             // [14]
        payload[12] = (byte) Math.round(haemoglobinGdl * 10);       // [16]
        payload[14] = (byte) Math.round(g6pdUgHb * 10);             // [18]
        payload[19] = (byte) (temperature >> 8);                    // [23]
        payload[20] = (byte) temperature;                           // [24]
        records.add(packet(0x21, payload));
        return this;
    }

    /**
     * Turns the phone's Bluetooth on and makes the analyser known to it. Paired: it is among the
     * bonded devices (the app then waits for it to connect in after Get data). Not paired: call
     * announce once the app is discovering.
     */
    public BluetoothDevice install(boolean paired) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(paired ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        if (paired) {
            HashSet<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
            bonded.add(device);
            shadowOf(adapter).setBondedDevices(bonded);
        }
        return device;
    }

    /**
     * Discovery finds the analyser: the ACTION_FOUND broadcast (the app then connects to it).
     */
    public void announce(Context context) {
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        found.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60);
        found.putExtra(BluetoothDevice.EXTRA_NAME, name);
        context.sendBroadcast(found);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The commands the app wrote, 7 bytes each, in order. */
    public List<byte[]> getCommands() {
        return Collections.unmodifiableList(commands);
    }

    /**
     * Opens the link: connects to the app's listening socket, or takes the app's client connection
     * when it already has one, then waits (up to 5 s) until the app reports it connected.
     */
    public void connect() throws Exception {
        Object controller = controller();
        long deadline = System.currentTimeMillis() + 5000;
        while (socket == null) {
            shadowOf(Looper.getMainLooper()).idle();
            int state = (Integer) field(controller, "mState");
            BluetoothServerSocket serverSocket = (BluetoothServerSocket) field(controller, "mServerSocket");
            if (state == STATE_CONNECTED) {
                // The app connected as a client; Robolectric gives every client the same socket.
                socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            } else if (serverSocket != null) {
                socket = shadowOf(serverSocket).deviceConnected(device);
            } else if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("The app neither listens nor is connected (press Get data first)");
            } else {
                Thread.sleep(10);
            }
        }
        ShadowBluetoothSocket shadowSocket = shadowOf(socket);
        toApp = shadowSocket.getInputStreamFeeder();
        fromApp = shadowSocket.getOutputStreamSink();
        while ((Integer) field(controller, "mState") != STATE_CONNECTED) {
            if (System.currentTimeMillis() > deadline)
                throw new IllegalStateException("The app did not take the connection");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The whole exchange: hello, ID, each record, end, each answered by the app before the next.
     * Each wait for the app's answer lasts at most timeoutMillis.
     */
    public void sendReadings(long timeoutMillis) throws Exception {
        if (toApp == null)
            connect();
        send(packet(0x10, new byte[]{0x30}));
        expect(0x40, timeoutMillis);
        send(idPacket());
        expect(0x60, timeoutMillis);
        for (byte[] record : records) {
            send(record);
            expect(0x60, timeoutMillis);
        }
        send(packet(0x10, new byte[]{0x70}));
        expect(0x40, timeoutMillis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private byte[] idPacket() {
        byte[] payload = new byte[31];
        payload[0] = (byte) (records.size() >> 8);                  // [4] total count
        payload[1] = (byte) records.size();                         // [5]
        payload[5] = 0x01;                                          // [9] sequence number
        payload[6] = (byte) (id >> 16);                             // [10] id
        payload[7] = (byte) (id >> 8);
        payload[8] = (byte) id;                                     // [12]
        return packet(0x30, payload);
    }

    /** 93 10 length command payload checksum AA, the checksum being the XOR of command and payload. */
    private static byte[] packet(int command, byte[] payload) {
        byte[] packet = new byte[payload.length + 6];
        packet[0] = (byte) 0x93;
        packet[1] = 0x10;
        packet[2] = (byte) (packet.length - 3);
        packet[3] = (byte) command;
        byte checksum = (byte) command;
        for (int i = 0; i < payload.length; i++) {
            packet[4 + i] = payload[i];
            checksum ^= payload[i];
        }
        packet[packet.length - 2] = checksum;
        packet[packet.length - 1] = (byte) 0xAA;
        return packet;
    }

    private void send(byte[] packet) throws IOException {
        toApp.write(packet);
        toApp.flush();
    }

    /**
     * Waits for the app's next 7-byte command, idling the main looper meanwhile (the app writes
     * from its main-thread handler), and checks its code (byte 4).
     */
    private void expect(int code, long timeoutMillis) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (fromApp.available() < COMMAND_LENGTH) {
            if (System.currentTimeMillis() > deadline)
                throw new IllegalStateException(String.format("No answer 0x%02X from the app", code));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        byte[] command = new byte[COMMAND_LENGTH];
        int read = 0;
        while (read < COMMAND_LENGTH)
            read += fromApp.read(command, read, COMMAND_LENGTH - read);
        commands.add(command);
        if ((command[4] & 0xFF) != code)
            throw new IllegalStateException(String.format("Expected 0x%02X from the app, got 0x%02X", code, command[4] & 0xFF));
    }

    private static Object controller() throws Exception {
        Class<?> type = Class.forName("com.dalverex.g6pdlibrary.BluetoothController");
        return type.getMethod("getInstance").invoke(null);
    }

    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}

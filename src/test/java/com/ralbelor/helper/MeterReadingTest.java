/*
 * Tests, with Robolectric, that links in a questionnaire's web page open a glucose meter's screens
 * and a G6PD analyser's screen from the device libraries, and that their readings come back as
 * answers or as rows of a table questionnaire. Before each test the nurse signs in, Bluetooth and
 * location permissions are granted, and questionnaire 101 opens; GlucoseMeter and G6pdAnalyser
 * install the fake devices. followLink finds a link in the page and hands it to the web view's
 * client. next builds each screen the previous one asked for, and returnResult and readMeter pass
 * each result back down that chain to the questionnaire, because Robolectric does not deliver
 * results. Every screen next builds is kept and destroyed after the test.
 */
package com.ralbelor.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.g6pdlibrary.ClassicBluetoothActivity;
import com.dalverex.g6pdlibrary.utils.FileUtils;
import com.dalverex.rocheblelibrary.activity.BluetoothActivity;
import com.dalverex.rocheblelibrary.activity.ConnectActivity;
import com.dalverex.rocheblelibrary.activity.ConnectedSuccessfullyActivity;
import com.dalverex.rocheblelibrary.activity.MeterFoundActivity;
import com.ralbelor.R;
import com.ralbelor.TestServer;
import com.ralbelor.activity.LoginActivity;
import com.ralbelor.activity.QuestionnaireActivity;
import com.ralbelor.db.model.Questionnaire;
import com.ralbelor.fragment.questionnaire.BaseQuestionnaireFragment;
import com.ralbelor.view.OfflineWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import devices.G6pdAnalyser;
import devices.GlucoseMeter;

/** A questionnaire's meter links read the glucose meter and the G6PD analyser into its answers. */
@RunWith(RobolectricTestRunner.class)
public class MeterReadingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open and replaced by the test that recreates the questionnaire; results always go to
     * the current instance.
     */
    private QuestionnaireActivity questionnaire;
    private BaseQuestionnaireFragment form;
    /**
     * Collects each screen that next builds, so endScreens can tear them down after the test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void signInAndOpenQuestionnaire() {
        // Points the app at the test server before the login screen is built.
        TestServer.useIn(app);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("nurse");
        ((EditText) login.findViewById(R.id.password)).setText("nurse-pass");
        login.findViewById(R.id.login_button).performClick();
        // online the login screen closes; with the user already stored it opens home at once
        TestServer.waitFor(() -> login.isFinishing() || shadowOf(login).peekNextStartedActivity() != null);
        // Granted up front so the permission checks on the meter screens pass.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        open(101L, "Clinic visit");
    }

    /** Opens a questionnaire as QuestionnaireHelper does, for a patient at a facility. */
    private void open(long id, String name) {
        // Uses the same extra keys QuestionnaireHelper sets: procedure id, name, patient P1 and
        // facility 1.
        Intent open = new Intent(app, QuestionnaireActivity.class).putExtra("procedure_id", id)
                .putExtra("questionnaire_name", name).putExtra("ralbelor.PatientId", "P1")
                .putExtra("ralbelor.FacilityId", 1);
        questionnaire = Robolectric.buildActivity(QuestionnaireActivity.class, open).setup().get();
        // Idling lets the fragment attach before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        form = (BaseQuestionnaireFragment) questionnaire.getSupportFragmentManager().findFragmentByTag("questionnaire_fragment");
    }

    /** The rows the "Meter log" questionnaire's table holds for the patient, by their answers. */
    private static List<String> tableRows(int rowForm) {
        List<String> rows = new ArrayList<>();
        // Parent procedure 150 is the "Meter log" questionnaire and rowForm is its child form (151
        // for the glucose meter, 152 for the analyser). Each row contributes its raw answers
        // string.
        Questionnaire.getByParentProcedureAndPatient(150, rowForm, "P1").forEach(row -> rows.add(row.answers));
        return rows;
    }

    /** Follows the page's link whose scheme starts with the prefix, as the web view does. */
    private void followLink(String scheme) {
        OfflineWebView page = find(questionnaire.getWindow().getDecorView());
        // The page was filled through loadDataWithBaseURL. The pattern takes the first
        // single-quoted href that starts with the prefix.
        Matcher link = Pattern.compile("href='(" + scheme + "[^']*)'").matcher(shadowOf(page).getLastLoadDataWithBaseURL().data);
        // If no link matches, group(1) below throws IllegalStateException and the test fails
        // there.
        link.find();
        // The href is HTML-escaped in the page, so &amp; is turned back into & to give the client
        // the URL a browser would pass.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1).replace("&amp;", "&"));
    }

    private static OfflineWebView find(View view) {
        // Searches depth first and returns the first web view that has a procedureManager,
        // skipping any web view without one; it returns null if none is found.
        if (view instanceof OfflineWebView && ((OfflineWebView) view).procedureManager != null)
            return (OfflineWebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            OfflineWebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /** Hands a finished screen's result back to the screen that started it. */
    private static void returnResult(Activity from, Activity to, Intent request) {
        // Passes the code and data the finished screen set to the screen that started it, together
        // with that screen's original request.
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen the given one asked for, as the system would. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        // peek leaves the request queued, so readMeter and readAnalyser can later take it with
        // getNextStartedActivityForResult when they return the result.
        ActivityController<T> screen = Robolectric.buildActivity(type, shadowOf(from).peekNextStartedActivityForResult().intent).setup();
        screens.add(screen);
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    /** The finished screens go, as the system ends them (the Bluetooth parts are the process's singletons). */
    @After
    public void endScreens() {
        // Runs pause, stop and destroy in that order for each screen, as the system would when
        // ending it.
        screens.forEach(screen -> screen.pause().stop().destroy());
    }

    /** Get data on the meter screen, then its result back down the screens that led there, to the questionnaire. */
    private void readMeter(Activity... screens) {
        // The meter screen is always started by the last screen in the chain.
        BluetoothActivity meter = next(screens[screens.length - 1], BluetoothActivity.class);
        meter.findViewById(R.id.get_data_mgdl).performClick();
        // Each poll moves the looper's clock on one second, so the meter screen's delayed steps
        // run until it finishes.
        TestServer.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return meter.isFinishing();
        });
        Activity from = meter;
        // Walks back from the last screen to the first. For readMeter(connect, found, paired) the
        // result goes meter to paired, paired to found, found to connect, and finally connect to
        // the questionnaire.
        for (int i = screens.length - 1; i >= 0; i--) {
            returnResult(from, screens[i], shadowOf(screens[i]).getNextStartedActivityForResult().intent);
            from = screens[i];
        }
        returnResult(from, questionnaire, shadowOf(questionnaire).getNextStartedActivityForResult().intent);
    }

    @Test
    public void glucoseLinkReadsTheMeterIntoTheAnswers() {
        Calendar time = Calendar.getInstance();
        // Two records at the same time, 98 and 105. The answer expected below is 105, the second
        // record's value.
        new GlucoseMeter("Meter 1234", "00:11:22:33:44:55").addRecord(1, time, 98f).addRecord(2, time, 105f)
                .paired(true).install(app);
        followLink("roche");
        readMeter(next(questionnaire, ConnectActivity.class));

        assertEquals("105", form.getAnswer(1306));
        // The unit matches the button pressed, get_data_mgdl.
        assertEquals("mg/dL", form.getAnswer(1307));
    }

    @Test
    public void aReadingForTheFormMadeAnewBehindTheMeterLeavesItOpen() {
        new GlucoseMeter("Meter 1234", "00:11:22:33:44:55").addRecord(1, Calendar.getInstance(), 98f).paired(true).install(app);
        // A separate controller is kept so this questionnaire can be recreated later in the test.
        ActivityController<QuestionnaireActivity> shown = Robolectric.buildActivity(QuestionnaireActivity.class, questionnaire.getIntent()).setup();
        questionnaire = shown.get();
        shadowOf(Looper.getMainLooper()).idle();
        followLink("roche");
        ConnectActivity connect = next(questionnaire, ConnectActivity.class);
        // readMeter then hands the meter's result to the recreated instance, not the one that
        // started the meter.
        questionnaire = shown.recreate().get(); // the device turns while the meter's screens are open
        readMeter(connect);
        assertFalse(questionnaire.isFinishing());
    }

    @Test
    public void aNewGlucoseMeterIsPairedOnTheWay() {
        // This meter is not marked paired, so the pairing screens run before the reading.
        new GlucoseMeter("Meter 1234", "00:11:22:33:44:55").addRecord(1, Calendar.getInstance(), 98f).install(app);
        followLink("roche");
        ConnectActivity connect = next(questionnaire, ConnectActivity.class);
        ((RecyclerView) connect.findViewById(R.id.recycleview)).getChildAt(0).performClick();
        MeterFoundActivity found = next(connect, MeterFoundActivity.class);
        found.findViewById(R.id.next).performClick();
        // The pairing screen is requested asynchronously, so the test waits until the request is
        // queued.
        TestServer.waitFor(() -> shadowOf(found).peekNextStartedActivityForResult() != null);
        ConnectedSuccessfullyActivity paired = next(found, ConnectedSuccessfullyActivity.class);
        paired.findViewById(R.id.done).performClick();
        readMeter(connect, found, paired);

        assertEquals("98", form.getAnswer(1306));
    }

    @Test
    public void theTappedOneOfTwoNewMetersIsTheOnePaired() {
        new GlucoseMeter("Meter 1234", "00:11:22:33:44:55").install(app);
        followLink("roche");
        ConnectActivity connect = next(questionnaire, ConnectActivity.class);
        // a second meter is found while the list shows the first
        BluetoothDevice second = new GlucoseMeter("Meter 5678", "00:11:22:33:44:66").install(app);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(second, null, -55, 0));
        // Advancing the clock lets the list show the added meter before its rows are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView list = connect.findViewById(R.id.recycleview);
        assertEquals(2, list.getChildCount());
        list.getChildAt(0).performClick();
        // Row 0 is the first meter, so its address is the macAddress extra sent to the next
        // screen.
        assertEquals("00:11:22:33:44:55", shadowOf(connect).getNextStartedActivityForResult().intent.getStringExtra("macAddress"));
    }

    @Test
    public void glucoseAllRecordsLinkFillsTheTable() {
        // Opening "Meter log" sends each reading to a table row instead of an answer.
        open(150L, "Meter log");
        Calendar time = Calendar.getInstance();
        new GlucoseMeter("Meter 1234", "00:11:22:33:44:55").addRecord(1, time, 98f).addRecord(2, time, 105f)
                .paired(true).install(app);
        followLink("roche");
        readMeter(next(questionnaire, ConnectActivity.class));

        List<String> rows = tableRows(151);
        assertEquals(rows.toString(), 2, rows.size());
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.contains("\"98\"")) && rows.stream().anyMatch(r -> r.contains("\"105\"")));
    }

    /** The analyser's link, Get data, the analyser's packets, the screen's result into the questionnaire. */
    private void readAnalyser(G6pdAnalyser analyser, boolean paired) throws Exception {
        analyser.install(paired);
        followLink("g6pd");
        ClassicBluetoothActivity screen = next(questionnaire, ClassicBluetoothActivity.class);
        // An unpaired analyser has to be announced so that discovery finds it.
        if (!paired)
            analyser.announce(app);
        screen.findViewById(R.id.get_data).performClick();
        analyser.sendReadings(60000);
        TestServer.waitFor(screen::isFinishing);
        returnResult(screen, questionnaire, shadowOf(questionnaire).getNextStartedActivityForResult().intent);
    }

    @Test
    public void g6pdLinkReadsTheAnalyserIntoTheAnswers() throws Exception {
        Calendar time = Calendar.getInstance();
        // A fixed time of day lets the time answer be checked; 9:30:15 shows as "09:30 AM".
        time.set(2026, Calendar.MARCH, 4, 9, 30, 15);
        // The record's values are 13.5, 10.2 and 25.0. The answers below take them in a different
        // order, 1308 gets 10.2 and 1309 gets 13.5, and 1310 shows 25 without ".0".
        readAnalyser(new G6pdAnalyser("SDB-01", "00:11:22:33:44:66", 0x0A0B0C).addRecord(time, 13.5, 10.2, 25.0), true);

        assertEquals("10.2", form.getAnswer(1308));
        assertEquals("13.5", form.getAnswer(1309));
        assertEquals("25", form.getAnswer(1310));
        assertTrue(form.getAnswer(1313).endsWith("09:30 AM"));
        // The analyser's third constructor value comes back as six uppercase hex digits.
        assertEquals("0A0B0C", form.getAnswer(1314));
        // the session is written to the log that the send button mails
        assertTrue(new String(Files.readAllBytes(FileUtils.getFileName().toPath())).contains("WRITE "));
    }

    @Test
    public void aNewAnalyserIsFoundAndConnectedTo() throws Exception {
        readAnalyser(new G6pdAnalyser("SDB-02", "00:11:22:33:44:77", 0x010203)
                .addRecord(Calendar.getInstance(), 12.0, 8.4, 24.0), false);

        assertEquals("8.4", form.getAnswer(1308));
        assertEquals("010203", form.getAnswer(1314));
    }

    @Test
    public void anAnalyserWithNoReadingsLeavesTheScreenAskingToTryAgain() throws Exception {
        // No records are added, so the reading has nothing to return.
        G6pdAnalyser analyser = new G6pdAnalyser("SDB-01", "00:11:22:33:44:66", 0x0A0B0C);
        analyser.install(true);
        followLink("g6pd");
        ClassicBluetoothActivity screen = next(questionnaire, ClassicBluetoothActivity.class);
        screen.findViewById(R.id.get_data).performClick();
        analyser.sendReadings(60000);
        // Fifteen seconds of looper time pass, yet the screen stays open and its last toast asks
        // the user to try again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));

        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.please_try_again), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSendButtonMailsTheLogFileAsAUriTheMailAppCanOpen() throws Exception {
        new G6pdAnalyser("SDB-01", "00:11:22:33:44:66", 0x0A0B0C).install(true);
        followLink("g6pd");
        ClassicBluetoothActivity screen = next(questionnaire, ClassicBluetoothActivity.class);
        // Writes known text into the log file so the shared stream can be compared with it.
        Files.write(FileUtils.getFileName().toPath(), "readings".getBytes());
        screen.findViewById(R.id.send).performClick();

        // The stream is a content URI read back through the content resolver, not a file path.
        Uri log = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", log.getScheme());
        assertEquals("readings", new String(app.getContentResolver().openInputStream(log).readAllBytes()));
    }

    @Test
    public void theAnalyserIsReadWhenBluetoothIsTurnedOnAtTheScreen() throws Exception {
        G6pdAnalyser analyser = new G6pdAnalyser("SDB-01", "00:11:22:33:44:66", 0x0A0B0C)
                .addRecord(Calendar.getInstance(), 13.5, 10.2, 25.0);
        analyser.install(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is off when the link is followed.
        shadowOf(adapter).setEnabled(false);
        followLink("g6pd");
        // The request is taken before the screen starts and is kept for the final returnResult.
        Intent request = shadowOf(questionnaire).peekNextStartedActivityForResult().intent;
        ClassicBluetoothActivity screen = next(questionnaire, ClassicBluetoothActivity.class);
        // the user turns Bluetooth on when the screen asks
        shadowOf(adapter).setEnabled(true);
        // Sends the state-change broadcast the system would send when the user turns Bluetooth on.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_TURNING_ON)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.get_data).performClick();
        analyser.sendReadings(60000);
        TestServer.waitFor(screen::isFinishing);
        returnResult(screen, questionnaire, request);

        assertEquals("10.2", form.getAnswer(1308));
    }

    @Test
    public void g6pdAllRecordsLinkFillsTheTable() throws Exception {
        open(150L, "Meter log");
        // Two records, so the table should get two rows, each carrying the analyser's id "0A0B0C".
        readAnalyser(new G6pdAnalyser("SDB-01", "00:11:22:33:44:66", 0x0A0B0C).addRecord(Calendar.getInstance(), 13.5, 10.2, 25.0)
                .addRecord(Calendar.getInstance(), 12.0, 8.4, 24.0), true);

        List<String> rows = tableRows(152);
        assertEquals(rows.toString(), 2, rows.size());
        assertTrue(rows.toString(), rows.stream().allMatch(r -> r.contains("0A0B0C")));
    }
}

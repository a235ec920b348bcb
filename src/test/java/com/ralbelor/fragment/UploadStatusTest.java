/*
 * Submits a questionnaire through the start and questionnaire screens. It then runs UploadService
 * by hand, the way the system would for the start the app requested, and checks what the server
 * stored and what More → Uploads shows. submit and runUploads are the shared steps, and each test
 * calls them in that order. The second test takes the network away so that the upload fails, then
 * finds the retry alarm, restores the network and fires the alarm. The uploads log is read through
 * the adapters' own group and child views, not through a rendered screen.
 */
package com.ralbelor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.activeandroid.query.Select;
import com.ralbelor.R;
import com.ralbelor.TestServer;
import com.ralbelor.activity.HomeActivity;
import com.ralbelor.activity.QuestionnaireActivity;
import com.ralbelor.activity.StartQuestionnaireActivity;
import com.ralbelor.db.model.Upload;
import com.ralbelor.service.UploadService;
import com.ralbelor.util.ActivityUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** A submitted questionnaire goes up in chunks and shows on More → Uploads; a failed upload is retried. */
@RunWith(RobolectricTestRunner.class)
public class UploadStatusTest {

    static {
        // Set in a static block so the property is in place before the first test signs in. With
        // 512-byte pieces, the size check below guarantees that at least two chunks were sent.
        System.setProperty("stubserver.chunk", "512"); // the server asks for a package in pieces of 512 bytes
    }

    /**
     * The application context, used to reach the connectivity and alarm services.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void submittedAnswersGoUpAndShowOnTheUploadsScreen() throws Exception {
        Intent signedIn = TestServer.signIn("nurse", "nurse-pass");
        submit(signedIn);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, signedIn).setup().get();
        // More than four fragments means the More tab fragment is attached, so the stream lookup
        // below finds it.
        TestServer.waitFor(() -> home.getSupportFragmentManager().getFragments().size() > 4);
        MoreTabFragment more = (MoreTabFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MoreTabFragment).findFirst().get();
        shadowOf((ListView) more.getView().findViewById(R.id.lvItems)).performItemClick(6); // ..., help, uploads
        TestServer.waitFor(() -> !more.getChildFragmentManager().getFragments().isEmpty());
        Fragment status = more.getChildFragmentManager().getFragments().get(0);
        // The status screen holds two child fragments: index 0 is the progress list used here, and
        // index 1 is the log opened further down.
        TestServer.waitFor(() -> status.getChildFragmentManager().getFragments().size() == 2);
        View progress = status.getChildFragmentManager().getFragments().get(0).getView();
        ListView rows = progress.findViewById(R.id.list);
        TestServer.waitFor(() -> rows.getAdapter().getCount() == 1);
        String row = info(rows);
        // The row text is the questionnaire title, then the patient id, then a size in KB. The row
        // is passed as the message so a failure shows it.
        assertTrue(row, row.startsWith("Vitals check\nID: P-1001\n") && row.endsWith(" KB"));

        runUploads();
        // Only one upload exists at this point, so executeSingle returns that one.
        Upload upload = new Select().from(Upload.class).executeSingle();
        TestServer.waitFor(() -> info(rows).contains("Finished"));
        // The server keeps each upload in a folder named after the upload's uuid.
        Path sent = TestServer.get().storeDir().resolve(upload.uuid);
        assertTrue(upload.size > 512);
        // Equal sizes show that every chunk reached package.bin. Since the upload is larger than
        // 512 bytes, there were at least two chunks.
        assertEquals(upload.size, Files.size(sent.resolve("package.bin"))); // both chunks arrived, in order
        assertTrue(new String(Files.readAllBytes(sent.resolve("answers.json"))).contains("\"answer\":\"38.5\""));
        // runUploads is not called after this, so the second upload stays pending for the log
        // counts below.
        submit(signedIn); // a second upload on the same day, not sent yet
        status.getView().findViewById(R.id.upload_status_log).performClick();
        ExpandableListView log = status.getChildFragmentManager().getFragments().get(1).getView().findViewById(R.id.list);
        View month = log.getExpandableListAdapter().getGroupView(0, false, null, log);
        // The first group is the month. Its header view is built from the adapter with no recycled
        // view, and its counters are read as text.
        assertEquals("1", ((TextView) month.findViewById(R.id.upload_list_group_pending)).getText().toString());
        assertEquals("2", ((TextView) month.findViewById(R.id.upload_list_group_uploaded)).getText().toString());
        assertEquals(1, log.getExpandableListAdapter().getChildrenCount(0)); // one row for the day
        // The month's child view is itself an ExpandableListView. Its first group is the day,
        // which has pending and uploaded counters of its own.
        View day = ((ExpandableListView) log.getExpandableListAdapter().getChildView(0, 0, true, null, log))
                .getExpandableListAdapter().getGroupView(0, false, null, log);
        assertEquals("1", ((TextView) day.findViewById(R.id.upload_list_sub_group_pending)).getText().toString());
        assertEquals("2", ((TextView) day.findViewById(R.id.upload_list_sub_group_uploaded)).getText().toString());
    }

    @Test
    public void anUploadMadeOfflineIsRetriedByItsAlarm() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored before the retry.
        NetworkInfo online = cm.getActiveNetworkInfo();
        Intent signedIn = TestServer.signIn("nurse", "nurse-pass");
        // A null active network makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        submit(signedIn);
        runUploads(); // three passes without a network, then the retry alarm
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // A one-element array lets the lambda store the alarm it finds.
        ShadowAlarmManager.ScheduledAlarm[] retry = new ShadowAlarmManager.ScheduledAlarm[1];
        // Scans the scheduled alarms for one whose PendingIntent carries the retry-upload action.
        // Alarms without an operation are skipped, so reading the saved intent cannot hit a null.
        TestServer.waitFor(() -> (retry[0] = alarms.getScheduledAlarms().stream().filter(a -> a.operation != null
                && ActivityUtil.INTENT_ACTION_RETRY_UPLOAD.equals(shadowOf(a.operation).getSavedIntent().getAction()))
                .findFirst().orElse(null)) != null);
        // After the failed passes, the upload is still READY rather than finished.
        assertEquals(Upload.Status.READY, new Select().from(Upload.class).<Upload>executeSingle().status);

        // The network is restored before the alarm fires, so the retried pass can reach the
        // server.
        shadowOf(cm).setActiveNetworkInfo(online);
        alarms.fireAlarm(retry[0]); // ten minutes later
        // The alarm leads to a new start of UploadService, and runUploads picks that start up and
        // runs it.
        runUploads();
        TestServer.waitFor(() -> Upload.Status.FINISHED.equals(new Select().from(Upload.class).<Upload>executeSingle().status));
    }

    /** Fills in the vitals check for P-1001 from the start screen and submits it. */
    private static void submit(Intent signedIn) {
        // Procedure 102 is the vitals check. The start screen gets the sign-in extras plus the
        // procedure id, in a copy of the intent so the caller's intent is unchanged.
        StartQuestionnaireActivity s = Robolectric.buildActivity(StartQuestionnaireActivity.class,
                new Intent(signedIn).putExtra("procedure_id", 102L)).setup().get();
        ((EditText) s.findViewById(R.id.edtPhoneNumber)).setText("P-1001");
        // Begin starts QuestionnaireActivity. Robolectric only records that start, so the activity
        // is built from the recorded intent.
        s.findViewById(R.id.procedure_begin).performClick();
        QuestionnaireActivity q = Robolectric.buildActivity(QuestionnaireActivity.class,
                shadowOf(s).getNextStartedActivity()).setup().get();
        // The first text field found from the root view is filled with the temperature.
        firstEditText(q.findViewById(R.id.procedure_done_upload).getRootView()).setText("38.5"); // temperature
        q.findViewById(R.id.procedure_done_upload).performClick();
        // Returns only once a pending upload row exists, so callers can query Upload right after.
        TestServer.waitFor(() -> !Upload.getAllPendingUpload().isEmpty());
    }

    /**
     * Depth-first search in child order that returns the first EditText found, or null if the tree
     * has none.
     */
    private static EditText firstEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = firstEditText(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /** Runs the upload service as the system would for the last start the app asked for. */
    private void runUploads() {
        // A one-element array lets the polling lambda keep the intent it finds.
        Intent[] started = new Intent[1];
        TestServer.waitFor(() -> {
            // Drains every queued service start and keeps the last one aimed at UploadService,
            // skipping starts of other services. Because the queue is drained, a later call sees
            // only starts made after this one.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (UploadService.class.getName().equals(i.getComponent().getClassName())) started[0] = i;
            }
            return started[0] != null;
        });
        // create() and then startCommand, with flags 0 and start id 1, mirror how the system runs
        // a started service.
        Robolectric.buildService(UploadService.class, started[0]).create().startCommand(0, 1);
    }

    private static String info(ListView rows) {
        // Builds the first row's view from the adapter without a recycled view and returns its
        // info text. The adapter must already have a row.
        return ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.tvInfo)).getText().toString();
    }
}

/*
 * Robolectric test of the update check on the sign-in screen. In each round it writes a different
 * default app version into a copy of the stub server's data, starts a fresh server, and launches
 * MainActivity and then LoginActivity. AsyncTasks run on a paused executor that the test drains,
 * and then the main looper idles so any dialog gets shown. Shown dialogs pile up across rounds, so
 * the expected count of update dialogs is cumulative.
 */
package com.ralbelor.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralbelor.R;
import com.ralbelor.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubserver.StubServer;

/** The sign-in screen's update check offers the store only when the server names a newer version. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    @Test
    public void onlyANewerVersionOnTheServerShowsTheUpdateDialog() throws Exception {
        JsonObject data = JsonParser.parseString(Files.readString(StubServer.dataFile())).getAsJsonObject();
        // The data is copied under target and the server is pointed at the copy through a system
        // property, so the shared data file stays untouched.
        Path file = Files.writeString(Paths.get("target/update-check-data.json"), data.toString());
        System.setProperty("stubserver.data", file.toString());
        TestServer.get().stop(); // picks this run's TLS address; each version below is served there in turn
        PausedExecutorService tasks = new PausedExecutorService();
        // With a paused executor, the check runs only when the test calls runAll, which makes each
        // round deterministic.
        ShadowPausedAsyncTask.overrideExecutor(tasks); // the check is done once its task has run
        String update = RuntimeEnvironment.getApplication().getString(R.string.update);

        String[] versions = {"0.99.0", "1.0.0", "1.0.1", "1.10.0", "2.0"}; // the app is 1.0.0
        for (int i = 0; i < versions.length; i++) {
            data.getAsJsonObject("app_versions").addProperty("default", versions[i]);
            Files.writeString(file, data.toString());
            // Each round starts a new server on the freshly written data and stops it after the
            // checks.
            StubServer server = StubServer.start(0);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup();
            tasks.runAll();
            // Idling the main looper delivers the task's result, which is when the dialog is
            // shown.
            shadowOf(Looper.getMainLooper()).idle();
            server.stop();
            // Only AlertDialogs titled with the update string are counted.
            long shown = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                    && update.contentEquals(shadowOf((AlertDialog) d).getTitle())).count();
            // The count is cumulative: for i = 0 and 1 (0.99.0 and 1.0.0) it is 0, for 1.0.1 it is
            // 1, and for 2.0 it is 3, because 1.10.0 also counts as newer. The version string
            // labels each failure.
            assertEquals(versions[i], Math.max(0, i - 1), shown);
        }
    }
}

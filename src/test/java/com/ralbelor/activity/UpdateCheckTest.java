package com.ralbelor.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralbelor.R;
import com.ralbelor.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubserver.StubServer;

/** J10: the sign-in screen's update check offers the store when the server names a newer version. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    @Test
    public void newerVersionOnTheServerShowsTheUpdateDialog() throws Exception {
        JsonObject data = JsonParser.parseString(Files.readString(StubServer.dataFile())).getAsJsonObject();
        data.getAsJsonObject("app_versions").addProperty("default", "1.0.1"); // the app is 1.0.0
        Path file = Files.writeString(Paths.get("target/update-check-data.json"), data.toString());
        System.setProperty("stubserver.data", file.toString());
        TestServer.get();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        String update = RuntimeEnvironment.getApplication().getString(R.string.update);
        TestServer.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && update.contentEquals(shadowOf((AlertDialog) d).getTitle())));
    }
}

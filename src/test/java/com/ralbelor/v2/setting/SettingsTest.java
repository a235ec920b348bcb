package com.ralbelor.v2.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.ralbelor.R;
import com.ralbelor.TestServer;
import com.ralbelor.activity.LoginActivity;
import com.ralbelor.app.UserInfo;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J18: settings as the member: edit the profile, change the password (then signed out). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static void type(Activity a, int til, String text) {
        ((TextInputLayout) a.findViewById(til)).getEditText().setText(text);
    }

    @Test
    public void editsProfileThenChangesPasswordAndSignsOut() {
        TestServer.signIn("member", "member-pass");
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        TestServer.waitFor(() -> edit.findViewById(R.id.vwContent).getVisibility() == View.VISIBLE);
        type(edit, R.id.tilPhone, "5550999");
        edit.findViewById(R.id.btnSave).performClick();
        TestServer.waitFor(() -> { // the screen closes half a second after the server's answer
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return edit.isFinishing();
        });
        EditProfileActivity again = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        TestServer.waitFor(() -> "5550999".equals(((TextInputLayout) again.findViewById(R.id.tilPhone)).getEditText().getText().toString()));

        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(change, R.id.tilCurrentPassword, "member-pass");
        type(change, R.id.tilNewPassword, "member-new");
        type(change, R.id.tilConfirmNewPassword, "member-new");
        change.findViewById(R.id.btnSave).performClick();
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());
        assertFalse(UserInfo.isUserLoggedIn());
    }
}

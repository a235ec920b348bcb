/*
 * Types credentials into the login screen and taps sign-in, with TestServer applied to the
 * application. The first sign-in goes through the server and finishes the login screen; a second
 * with the same credentials must queue HomeActivity at once, with no wait. A wrong password shows
 * the server's message as a dialog title.
 */
package com.ralbelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.ralbelor.R;
import com.ralbelor.TestServer;
import com.ralbelor.app.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign-in on the login screen against the server stand-in, and offline with the stored user. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Builds a fresh LoginActivity each time and returns right after the click, without waiting
     * for any result.
     */
    private LoginActivity signIn(String username, String password) {
        TestServer.useIn(RuntimeEnvironment.getApplication());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    @Test
    public void signsInOnlineThenOfflineWithStoredUser() {
        LoginActivity login = signIn("nurse", "nurse-pass");
        // Either outcome ends the wait, but only finishing passes the assertion after it.
        TestServer.waitFor(() -> shadowOf(login).getNextStartedActivity() != null || login.isFinishing());
        assertTrue(login.isFinishing());
        assertEquals("nurse", UserInfo.getUserLoggedIn().userName);

        // again: the stored user is checked on the spot (BCrypt, private key decrypted), no server call
        LoginActivity again = signIn("nurse", "nurse-pass");
        // Read without waiting: the home intent must already be queued when the click returns,
        // which shows no server round trip was made.
        Intent home = shadowOf(again).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        signIn("nurse", "wrong");
        // The error dialog appears only after the server answers, so the test waits for its title.
        TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Invalid username or password.".contentEquals(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }
}

/*
 * Drives the login screen's Google button and answers its sign-in request with a result Intent
 * carrying an account built from JSON, then reports which screen the login screen opens next. Each
 * call first applies TestServer to the application, so the account id alone decides the outcome.
 * The test checks that one id leads to HomeActivity and another to RegisterActivity.
 */
package com.ralbelor.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.ralbelor.R;
import com.ralbelor.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Google sign-in. Google's sign-in service can't run here; the test answers the sign-in
 * screen's request with the result Intent that GoogleSignIn.getSignedInAccountFromIntent reads
 * (the account parcelled under "googleSignInAccount").
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {

    /**
     * Builds a fresh LoginActivity on each call and returns the class name of the first activity
     * it starts after the result arrives.
     */
    private static String googleSignIn(String googleId) throws Exception {
        TestServer.useIn(RuntimeEnvironment.getApplication());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_google_button).performClick();
        // The Google button's request is taken off the queue here so that receiveResult answers
        // exactly it, and so the next started activity read at the end is the one the login screen
        // opens in reaction.
        Intent request = shadowOf(login).getNextStartedActivity();
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"" + googleId + "\",\"email\":\"g@mail.example\","
                + "\"expirationTime\":\"4102444800\",\"obfuscatedIdentifier\":\"x\",\"grantedScopes\":[]}");
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        // Handling the result is not finished when receiveResult returns, so this waits until an
        // activity is queued; peek leaves it there for the next line to take.
        TestServer.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void knownIdSignsInUnknownIdRegisters() throws Exception {
        // The long id is expected to match an existing user and "999" to match none.
        assertEquals(HomeActivity.class.getName(), googleSignIn("100000000000000000012"));
        assertEquals(RegisterActivity.class.getName(), googleSignIn("999"));
    }
}

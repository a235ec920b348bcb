/*
 * Signs in, logs out through the menu's tvLogout and through a web view's logout link, and checks
 * that the login screen starts with START_FROM_LOGOUT and the signed-in state is cleared. One test
 * first adds an unrelated com.google account and checks that logout empties the stored password
 * and removes only the app's own account type.
 */
package com.ralbelor.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.TestServer;
import com.ralbelor.app.UserInfo;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Logout from the home screen's menu and from the portal's `logout` link. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    /**
     * Takes the next started activity, so callers must not have consumed it before.
     */
    private static void assertLoggedOut(HomeActivity home) {
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra(LoginActivity.START_FROM_LOGOUT, false));
        assertFalse(UserInfo.isUserLoggedIn());
    }

    /**
     * Depth-first search of the view tree for the first WebView; returns null if there is none.
     */
    private static WebView webView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        // The instanceof check in the condition stops the loop at leaf views, which have no
        // children.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webView(((ViewGroup) v).getChildAt(i));
            if (w != null) {
                return w;
            }
        }
        return null;
    }

    @Test
    public void logoutLeavesNoCopyOfThePasswordAndRemovesOnlyTheAppsAccount() {
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        Account google = new Account("nurse@clinic.example", "com.google"); // the nurse's own mail account
        shadowOf(accounts).addAccount(google);
        HomeActivity home = TestServer.signInHome("nurse", "nurse-pass");
        // The app's own accounts use the notification_app_id string as their type.
        String type = home.getString(R.string.notification_app_id);
        // The account is added after sign-in, not during it, so the test waits for exactly one.
        TestServer.waitFor(() -> accounts.getAccountsByType(type).length == 1);

        home.getSupportActionBar().getCustomView().findViewById(R.id.tvLogout).performClick();
        assertLoggedOut(home);
        // An empty result passes whether the key was removed or set to empty.
        assertEquals("", new AppPreferences(ClickApplication.getInstance()).getString("prefs_password", ""));
        // Removal is asynchronous; once fewer than two accounts remain, the exact array shows the
        // mail account is the survivor.
        TestServer.waitFor(() -> accounts.getAccounts().length < 2);
        assertArrayEquals(new Account[]{google}, accounts.getAccounts());
    }

    @Test
    public void logsOutFromTheMenuAndTheWebLink() {
        HomeActivity home = TestServer.signInHome("nurse", "nurse-pass");
        home.getSupportActionBar().getCustomView().findViewById(R.id.tvLogout).performClick();
        assertLoggedOut(home);

        // A new HomeActivity is signed in, so the next started activity belongs to it.
        home = TestServer.signInHome("nurse", "nurse-pass");
        WebView web = webView(home.getWindow().getDecorView());
        // The logout link is passed as a literal string rather than read from a server page.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ralbelor://app/logout");
        assertLoggedOut(home);
    }
}

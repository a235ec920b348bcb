/*
 * Checks the login screen's links and buttons. Clickable words in the forgot and privacy texts
 * open ExternalLinkActivity with a title and URL, the help and contact buttons open screens whose
 * action-bar titles are read, the failed sign-in popup sends a password request to TestServer, and
 * the language picker switches to Spanish and recreates the screen. The After hook restores
 * English, since the language choice persists beyond the test.
 */
package com.ralbelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.TestServer;
import com.ralbelor.app.UserInfo;
import com.ralbelor.util.ActivityUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The sign-in screen's links: forgotten password/username, help, about, privacy, terms, language. */
@RunWith(RobolectricTestRunner.class)
public class LoginLinksTest {

    /**
     * Clicks the ClickableSpan that starts at the first occurrence of word, then returns the next
     * started activity; if no span starts there nothing is clicked and whatever is queued,
     * possibly null, is returned.
     */
    private static Intent clickSpan(LoginActivity login, int textView, String word) {
        Spanned text = (Spanned) ((TextView) login.findViewById(textView)).getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            // Spans are matched by start only; indexOf gives -1 for a missing word, which no span
            // start equals.
            if (text.getSpanStart(span) == text.toString().indexOf(word)) {
                span.onClick(login.findViewById(textView));
            }
        }
        return shadowOf(login).getNextStartedActivity();
    }

    /**
     * Asserts the intent targets ExternalLinkActivity with the given title and link extras.
     */
    private static void assertPage(Intent page, String title, String link) {
        assertEquals(ExternalLinkActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(title, page.getStringExtra(ExternalLinkActivity.TITLE));
        assertEquals(link, page.getStringExtra(ExternalLinkActivity.EXTERNAL_LINK));
    }

    @After
    public void backToEnglish() {
        // Without this, the Spanish chosen in the language test would change the strings later
        // tests compare.
        ClickApplication.getInstance().changeLanguage("en");
    }

    @Test
    public void forgottenUsernameAndPassword() {
        ActivityUtil.setCustomerId(RuntimeEnvironment.getApplication(), "demo", Uri.parse("https://demo.ralbelor.com/"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertPage(clickSpan(login, R.id.tvForgot, "Username"), "Forgot username", "https://demo.ralbelor.com/home/forgot_username");
        assertPage(clickSpan(login, R.id.tvForgot, "Password"), "Forgot password", "https://demo.ralbelor.com/home/forgot_password");

        // after a failed sign-in the popup asks the server to send the password
        TestServer.useIn(login);
        // popupLoginFail returns the dialog; its negative button asks the server to send the
        // password.
        login.popupLoginFail("Invalid username or password.", "").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The reply arrives later, so the test waits for a new dialog titled "Request sent".
        TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Request sent".contentEquals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    @Test
    public void helpAboutPrivacyAndTerms() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_help).performClick();
        Intent help = shadowOf(login).getNextStartedActivity();
        // The captured intent is used to build HelpActivity, so the check covers what that intent
        // opens.
        assertEquals("Learn more", ((TextView) Robolectric.buildActivity(HelpActivity.class, help).setup().get()
                .findViewById(R.id.actionBarTitle)).getText().toString());
        login.findViewById(R.id.login_contact).performClick();
        Intent about = shadowOf(login).getNextStartedActivity();
        assertEquals("About", ((TextView) Robolectric.buildActivity(AboutActivity.class, about).setup().get()
                .findViewById(R.id.actionBarTitle)).getText().toString());
        // Both links share one TextView; the word decides which span is clicked.
        assertPage(clickSpan(login, R.id.tvPrivacyPolicy, "Privacy Policy"), "Privacy Policy", "https://health.example/pages/privacy");
        assertPage(clickSpan(login, R.id.tvPrivacyPolicy, "Terms of Use"), "Terms of Use", "https://health.example/pages/terms");
    }

    @Test
    public void languageChangeRecreatesInTheNewLocale() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_language_text_view).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The second item of the language list is expected to be Spanish.
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The recreation is posted to the main looper; idling runs it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("es", UserInfo.getLanguage());
        // The old instance is destroyed by the recreation, yet its resources already carry the new
        // locale.
        assertTrue(login.isDestroyed()); // recreated
        assertEquals("es", login.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}

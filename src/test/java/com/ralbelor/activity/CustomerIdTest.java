/*
 * Covers the customer id screen, reached by a long click on the sign-in title, and the QR scan
 * result on the login screen. Each id test types into the id field, presses the button and waits
 * for the screen to finish. It then checks either what ActivityUtil stored, that a saved procedure
 * survives the change, or that a named id resolves to its own URL, where a sign-in then succeeds.
 */
package com.ralbelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.ralbelor.R;
import com.ralbelor.TestServer;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.util.ActivityUtil;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The customer id screen (from the sign-in title), its lookup, and the QR scan result. */
@RunWith(RobolectricTestRunner.class)
public class CustomerIdTest {

    @Test
    public void setsTheCustomerIdFromTheSignInScreen() {
        String id = TestServer.get().customerId();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A long click on the sign-in title is what opens the customer id screen.
        login.findViewById(R.id.tvSignIn).performLongClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        CustomerIdActivity screen = Robolectric.buildActivity(CustomerIdActivity.class, next).setup().get();
        ((EditText) screen.findViewById(R.id.customer_id_edittext)).setText(id);
        screen.findViewById(R.id.dev_key_button).performClick();
        // Finishing marks that the id was accepted, and waitFor keeps the main looper running
        // until then.
        TestServer.waitFor(screen::isFinishing);
        assertEquals(id, ActivityUtil.getCustomerId(screen));
        assertEquals(TestServer.get().url(), ActivityUtil.getCustomerUrl(screen));
    }

    @Test
    public void settingTheCustomerIdKeepsTheProcedures() {
        // A procedure with id 7 is saved before the change, so the test can see whether setting
        // the id removes stored data.
        ProcedureModel procedure = new ProcedureModel();
        procedure.procedureId = 7;
        procedure.save();
        CustomerIdActivity screen = Robolectric.buildActivity(CustomerIdActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.customer_id_edittext)).setText(TestServer.get().customerId());
        screen.findViewById(R.id.dev_key_button).performClick();
        TestServer.waitFor(screen::isFinishing);
        assertNotNull(ProcedureModel.getById(7));
    }

    @Test
    public void looksUpANamedCustomerIdAndSignsInThere() {
        // useIn points the app at the server first, so the named id is looked up through it.
        String id = TestServer.useIn(RuntimeEnvironment.getApplication()).namedCustomerId();
        CustomerIdActivity screen = Robolectric.buildActivity(CustomerIdActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.customer_id_edittext)).setText(id);
        screen.findViewById(R.id.dev_key_button).performClick();
        TestServer.waitFor(screen::isFinishing);
        // A named id becomes an https subdomain URL with a trailing slash.
        assertEquals("https://" + id + ".ralbelor.com/", ActivityUtil.getCustomerUrl(screen));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("nurse");
        ((EditText) login.findViewById(R.id.password)).setText("nurse-pass");
        login.findViewById(R.id.login_button).performClick();
        // The login is treated as complete when the screen either finishes or starts a next
        // screen.
        TestServer.waitFor(() -> login.isFinishing() || shadowOf(login).peekNextStartedActivity() != null);
        // The saved user record shows that the sign-in worked against the looked-up address.
        assertEquals("nurse", UserInfo.getUserLoggedIn().userName);
    }

    @Test
    public void scanResultFillsTheUsername() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Calls onActivityResult directly with the extras a barcode scanner returns, without
        // starting any scanner.
        login.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "nurse").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        assertEquals("nurse", ((EditText) login.findViewById(R.id.username)).getText().toString());
    }
}

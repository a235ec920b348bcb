/*
 * Checks that local broadcasts to a signed-in home screen open web screens pointed at the server.
 * pageOf sends the broadcast, waits for home to start an activity, checks its class, builds it
 * from that intent and returns the URL last loaded into its WebView. The test then fetches the
 * case URL itself to confirm that the server serves the expected content.
 */
package com.ralbelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralbelor.R;
import com.ralbelor.TestServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The pages an upload's reply asks home to open: a case page and a payment page, loaded from the server. */
@RunWith(RobolectricTestRunner.class)
public class CaseTest {

    private static String pageOf(HomeActivity home, Intent broadcast, Class<? extends Activity> screen) {
        LocalBroadcastManager.getInstance(home).sendBroadcast(broadcast);
        Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the started intent, while waitFor polls until
        // home starts something.
        TestServer.waitFor(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        Activity page = Robolectric.buildActivity(screen, next[0]).setup().get();
        return shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void caseAndPaymentPagesLoadFromTheServer() throws Exception {
        HomeActivity home = TestServer.signInHome("nurse", "nurse-pass");
        while (shadowOf(home).getNextStartedActivity() != null) ;
        // The expected prefix of both page URLs is the server URL followed by the mobile login
        // path.
        String base = TestServer.get().url() + "demo-clinic/m/home/mobileLogin/";

        String url = pageOf(home, new Intent("open_web_page").putExtra("next_page_url", "/cases/view/301"), ViewCaseActivity.class);
        // Anything may follow the path; the URL itself is the failure message.
        assertTrue(url, url.startsWith(base + "cases/view/301"));
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Case #301: Vitals check"));
        }

        url = pageOf(home, new Intent("payment_required").putExtra("invoice_id", 42), PaymentActivity.class);
        assertTrue(url, url.startsWith(base + "invoices/pay/42"));
    }
}

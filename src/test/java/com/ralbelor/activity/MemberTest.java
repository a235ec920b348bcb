/*
 * Signs in as a member, opens the My health folder and taps its icons: the member card, the
 * air-quality page, the satisfaction survey shown in the dashboard overlay, then sends an
 * open_web_page broadcast with a video-chat URL that the home screen hands on as ACTION_VIEW. The
 * tap helper waits before each tap and returns the activity the tap started, if any.
 */
package com.ralbelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralbelor.R;
import com.ralbelor.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A member's member card, air quality, external questionnaire page and video call. */
@RunWith(RobolectricTestRunner.class)
public class MemberTest {

    /** Taps the grid's icon with this title (the grid takes one tap per half second). */
    private static Intent tap(HomeActivity home, LinearLayout grid, String title) throws InterruptedException {
        // 600 ms of real time is waited, more than the half-second guard, so consecutive taps are
        // not dropped.
        Thread.sleep(600);
        for (int r = 0; r < grid.getChildCount(); r++) {
            int[] cells = {R.id.icon_layout_1, R.id.icon_layout_2, R.id.icon_layout_3};
            int[] texts = {R.id.title1, R.id.title2, R.id.title3};
            for (int i = 0; i < 3; i++) {
                // Clicks every cell whose title matches, whether visible or not.
                if (title.contentEquals(((TextView) grid.getChildAt(r).findViewById(texts[i])).getText())) {
                    grid.getChildAt(r).findViewById(cells[i]).performClick();
                }
            }
        }
        // Idles so the click's work runs; returns null when the tap starts no activity, as for the
        // survey.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(home).getNextStartedActivity();
    }

    private static String pageUrl(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void memberCardAirQualitySurveyAndVideoCall() throws Exception {
        HomeActivity home = TestServer.signInHome("member", "member-pass");
        while (shadowOf(home).getNextStartedActivity() != null) ;
        // The queue of started activities is emptied first so each tap's return value is its own
        // intent.
        tap(home, home.findViewById(R.id.layout_questionnaires), "My health");
        LinearLayout folder = home.findViewById(R.id.fltOverlayContainer).findViewById(R.id.layout_questionnaires);

        // MemberActivity is built from the intent the tap started.
        Activity card = Robolectric.buildActivity(MemberActivity.class, tap(home, folder, "Member card")).setup().get();
        assertEquals("Max Miller", ((TextView) card.findViewById(R.id.tvName)).getText().toString());
        assertEquals("P-1001", ((TextView) card.findViewById(R.id.tvMemberID)).getText().toString());

        Activity air = Robolectric.buildActivity(AirQualityActivity.class, tap(home, folder, "Air quality")).setup().get();
        // The air-quality page is the fixed external URL, not a server page.
        assertEquals("https://www.airnow.gov/", pageUrl(air));

        // The survey opens in place with no new activity, so the test waits for fltDashboard to
        // show.
        tap(home, folder, "Satisfaction survey");
        View survey = home.findViewById(R.id.fltDashboard);
        TestServer.waitFor(() -> survey.getVisibility() == View.VISIBLE);
        String url = shadowOf((WebView) survey.findViewById(R.id.webView)).getLastLoadedUrl();
        // The survey URL carries the member's email as a query parameter.
        assertTrue(url, url.startsWith(TestServer.get().url() + "m/home/mobileLogin/survey?email=member@mail.example"));

        String call = TestServer.get().url() + "m/videochat/room-1";
        // The broadcast uses action "open_web_page" and the URL in the "next_page_url" extra.
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("open_web_page").putExtra("next_page_url", call));
        shadowOf(Looper.getMainLooper()).idle();
        Intent video = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        // The call is handed to an outside viewer with the URL as the intent's data.
        assertEquals(call, video.getDataString());
    }
}

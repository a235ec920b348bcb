/*
 * Signs in through TestServer and checks the HomeActivity built from the user's configuration: the
 * tab bar and its More list, the chat and web-tab pages fetched from the server, the notification
 * badge, the questionnaire grid grouped into folders, pull-to-refresh resync, and the rebuild
 * after a sync shrinks the nav items. The titles helper reads visible cells off the grid's
 * three-cell rows, and link pulls app links out of served HTML so the web client is tested with
 * the server's own links.
 */
package com.ralbelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.activity.base.BaseHomeActivity;
import com.ralbelor.TestServer;
import com.ralbelor.app.UserInfo;
import com.ralbelor.view.TabLayout;
import com.activeandroid.query.Delete;
import com.ralbelor.db.model.ProcedureModel;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;


import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Home tabs from org_config.nav_items and badges, the questionnaire list, web tabs. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void homeShowsTheConfiguredTabsAndTheBadge() throws Exception {
        HomeActivity home = TestServer.signInHome("nurse", "nurse-pass");
        TabLayout tabs = home.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        // Titles are read from each tab child's tvTabTitle view, in on-screen order.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(((TextView) tabs.getChildAt(i).findViewById(R.id.tvTabTitle)).getText().toString());
        }
        // 11 nav items: the first four on the bar (aliases applied), the other seven under More
        assertEquals(Arrays.asList("Home", "Visits", "Dashboard", "Clients", "More"), titles);
        // Index 4 is the fifth tab, More; selecting it fills lvItems with the items that did not
        // fit on the bar.
        tabs.setSelectedTab(4);
        ListView more = home.findViewById(R.id.lvItems);
        assertEquals(7, more.getAdapter().getCount());
        // the chat under More loads the customer's chat page
        int chat = 0;
        while (!"Assistant".equals(((BaseHomeActivity.TabInfo) more.getAdapter().getItem(chat)).title)) chat++;
        more.performItemClick(null, chat, chat);
        // The click's work is posted to the main looper; idling runs it before the WebView is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        String chatUrl = shadowOf((WebView) home.findViewById(R.id.fltContainer).findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(chatUrl, chatUrl != null && chatUrl.contains("m/chat"));
        // Opening the URL against the test server shows the page exists, not only that a URL was
        // set.
        assertEquals(200, ((HttpURLConnection) new URL(chatUrl).openConnection()).getResponseCode());

        TextView badge = home.getSupportActionBar().getCustomView().findViewById(R.id.tvBadgeCount);
        // the server's two unread notifications, then a pushed count
        TestServer.waitFor(() -> badge.getVisibility() == View.VISIBLE && "2".contentEquals(badge.getText()));
        ClickApplication.getInstance().updateBadgeCount(3, "");
        TestServer.waitFor(() -> "3".contentEquals(badge.getText()));
        // A count of zero hides the badge (GONE) instead of showing 0.
        ClickApplication.getInstance().updateBadgeCount(0, "");
        TestServer.waitFor(() -> badge.getVisibility() == View.GONE);
    }

    @Test
    public void fewerTabsAfterASyncRebuildTheHome() {
        // The controller is kept because the activity is rebuilt; the activity is read again from
        // the controller afterwards rather than reused.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                TestServer.signIn("nurse", "nurse-pass")).setup();
        ((TabLayout) controller.get().findViewById(R.id.tabs)).setSelectedTab(3);
        // a later sync brings two nav items: the home is recreated with them
        UserInfo.getUserLoggedIn().orgConfig = "{\"nav_items\": [\"home\", \"calendar\"]}";
        // checkUpdateTabs is expected to report the change; the rebuild it triggers runs when the
        // looper idles.
        assertTrue(controller.get().checkUpdateTabs());
        shadowOf(Looper.getMainLooper()).idle();
        HomeActivity home = controller.get();
        TabLayout tabs = home.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        tabs.setSelectedTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The second tab is the calendar nav item, so its page in the pager holds a calendarView.
        assertTrue(home.findViewById(R.id.viewpager).findViewById(R.id.calendarView) != null);
    }

    @Test
    public void questionnaireListByGroup() {
        HomeActivity home = TestServer.signInHome("nurse", "nurse-pass");
        LinearLayout grid = home.findViewById(R.id.layout_questionnaires);
        // both groups have icons: two folders
        assertEquals(Arrays.asList("Clinic forms", "My health"), titles(grid));
        // Tapping the first cell of the first row opens the first group, Clinic forms, as a
        // folder.
        grid.getChildAt(0).findViewById(R.id.icon_layout_1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The folder's grid reuses the layout_questionnaires id, so it is looked up inside
        // fltOverlayContainer to avoid finding the home grid.
        LinearLayout folder = home.findViewById(R.id.fltOverlayContainer).findViewById(R.id.layout_questionnaires);
        assertTrue(titles(folder).containsAll(Arrays.asList("Clinic visit", "Vitals check", "Medication")));
        // A questionnaire of the other group must not appear in this folder.
        assertTrue(!titles(folder).contains("Air quality"));

    }

    @Test
    public void refreshSyncsTheListAgain() throws Exception {
        HomeActivity home = TestServer.signInHome("nurse", "nurse-pass");
        LinearLayout grid = home.findViewById(R.id.layout_questionnaires);
        // The first row view is kept because the refreshed list is drawn with new row views; a
        // different child at index 0 shows the rebuild happened.
        View before = grid.getChildAt(0);
        // the questionnaires lost locally come back from the server when the list is pulled down
        new Delete().from(ProcedureModel.class).execute();
        // The SwipeRefreshLayout sits two levels above the grid in the layout.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) grid.getParent().getParent();
        // SwipeRefreshLayout has no public getter for its listener, so reflection reads mListener
        // and calls onRefresh as a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        TestServer.waitFor(() -> grid.getChildAt(0) != before);
        assertEquals(Arrays.asList("Clinic forms", "My health"), titles(grid));
    }

    @Test
    public void webTabLoadsItsServerPageAndItsAppLinksAct() throws Exception {
        HomeActivity home = TestServer.signInHome("nurse", "nurse-pass");
        ((TabLayout) home.findViewById(R.id.tabs)).setSelectedTab(1);
        // The second tab is a web tab; its WebView lives inside the view pager.
        WebView web = home.findViewById(R.id.viewpager).findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        // The URL begins with the server base plus the customer path and may carry more after it.
        assertTrue(url, url.startsWith(TestServer.get().url() + "demo-clinic/m/home/mobileLogin/home/index"));
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());

        // the app links as the server's pages write them: a case's follow-up, a patient's new visit, sign out
        WebViewClient page = shadowOf(web).getWebViewClient();
        while (shadowOf(home).getNextStartedActivity() != null) ;
        // The link comes from the patient page; true means the app handled it itself, here by
        // starting a questionnaire screen.
        assertTrue(page.shouldOverrideUrlLoading(web, link(url.replace("home/index", "home/patient"), "openquestionnaire")));
        assertTrue(shadowOf(home).getNextStartedActivity().getComponent().getClassName().contains("Questionnaire"));
        String followupLink = link(url, "followup");
        assertTrue(page.shouldOverrideUrlLoading(web, followupLink));
        Intent followup = shadowOf(home).getNextStartedActivity();
        assertEquals(QuestionnairesActivity.class.getName(), followup.getComponent().getClassName());
        // The case id passed on is the second path segment of the follow-up link.
        assertEquals(Uri.parse(followupLink).getPathSegments().get(1), followup.getStringExtra("ralbelor.CaseId"));
        // The logout link is taken from the server's login page.
        assertTrue(page.shouldOverrideUrlLoading(web, link(TestServer.get().url() + "home/login", "logout")));
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertFalse(UserInfo.isUserLoggedIn());
    }

    /** The first app link of the kind on the server's page. */
    private static String link(String page, String kind) throws Exception {
        // The page is fetched with a plain GET and decoded as UTF-8.
        String html = new String(new URL(page).openStream().readAllBytes(), StandardCharsets.UTF_8);
        // Matches a single-quoted href starting with "ralbelor:" that contains kind; kind goes
        // into the pattern unescaped, so it must be plain letters.
        Matcher m = Pattern.compile("href='(ralbelor:[^']*" + kind + "[^']*)'").matcher(html);
        // Fails with kind as the message when the page has no such link.
        assertTrue(kind, m.find());
        return m.group(1);
    }

    /**
     * Collects titles row by row, left to right, skipping hidden cells, so a last row with one or
     * two items adds only those.
     */
    private static List<String> titles(LinearLayout grid) {
        List<String> titles = new ArrayList<>();
        for (int r = 0; r < grid.getChildCount(); r++) {
            View row = grid.getChildAt(r);
            int[] cells = {R.id.icon_layout_1, R.id.icon_layout_2, R.id.icon_layout_3};
            int[] texts = {R.id.title1, R.id.title2, R.id.title3};
            for (int i = 0; i < 3; i++) {
                if (row.findViewById(cells[i]).getVisibility() == View.VISIBLE) {
                    titles.add(((TextView) row.findViewById(texts[i])).getText().toString());
                }
            }
        }
        return titles;
    }
}

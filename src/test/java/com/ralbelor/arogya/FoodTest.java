/*
 * Robolectric tests of the member's food diary. openDiary signs in, discards the activities
 * already started, taps "My health" and then "Food/Activity" in the home grid, and builds
 * FoodActivity from the resulting intent. The first test checks the day's single entry, the
 * calorie totals and the goal, and checks them again offline. The second test adds a searched
 * banana, edits it and deletes it, checking the server's case page each time. form stores the
 * intent it reads in the static field started, and submit replies to it, so each submit has to
 * follow its own form call.
 */
package com.ralbelor.arogya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.TestServer;
import com.ralbelor.activity.FoodActivity;
import com.ralbelor.activity.FoodQuestionnaireActivity;
import com.ralbelor.activity.HomeActivity;
import com.ralbelor.db.model.Questionnaire;
import com.ralbelor.service.UploadService;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The member's food diary (home → My health → Food/Activity): the day's entries, the goal, add/update/delete. */
@RunWith(RobolectricTestRunner.class)
public class FoodTest {

    /** Signs in as the member and opens the food diary from the home screen's grid, as the user taps it. */
    private static FoodActivity openDiary() throws Exception {
        HomeActivity home = TestServer.signInHome("member", "member-pass");
        while (shadowOf(home).getNextStartedActivity() != null) ;
        tap(home, home.findViewById(R.id.layout_questionnaires), "My health");
        // The second grid lives in the overlay that the first tap opens.
        tap(home, home.findViewById(R.id.fltOverlayContainer).findViewById(R.id.layout_questionnaires), "Food/Activity");
        return Robolectric.buildActivity(FoodActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    private static void tap(Activity home, LinearLayout grid, String title) throws InterruptedException {
        // Clicks closer together than half a second are ignored, so the test sleeps before each
        // tap.
        Thread.sleep(600); // the grid takes one tap per half second
        // Each grid row has three cells; the two arrays are parallel by column, so a title's index
        // is also its cell's index.
        int[] cells = {R.id.icon_layout_1, R.id.icon_layout_2, R.id.icon_layout_3};
        int[] texts = {R.id.title1, R.id.title2, R.id.title3};
        for (int r = 0; r < grid.getChildCount(); r++) {
            for (int i = 0; i < 3; i++) {
                // Every cell with a matching title is clicked, not only the first one found.
                if (title.contentEquals(((TextView) grid.getChildAt(r).findViewById(texts[i])).getText())) {
                    grid.getChildAt(r).findViewById(cells[i]).performClick();
                }
            }
        }
        // Idling runs the click handlers posted to the main looper, which open the next grid or
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void theDaysEntriesCaloriesAndGoalShowAndTheGoalIsKept() throws Exception {
        FoodActivity diary = openDiary();
        // The goal comes from the server, so the test waits for it to load.
        TestServer.waitFor(() -> "2100".equals(text(diary, R.id.progress_goal_val)));
        TableLayout rows = diary.findViewById(R.id.pillbox_table);
        // The table holds one row, the day's existing entry.
        assertEquals(1, rows.getChildCount());
        assertEquals("1 plate", ((TextView) rows.getChildAt(0).findViewById(R.id.total_net)).getText().toString());
        assertEquals("650", text(diary, R.id.total_plus_cal));
        assertEquals("120", text(diary, R.id.total_sub_cal));
        assertEquals("530", text(diary, R.id.progress_net_val)); // eaten minus burned

        // offline, the diary opens again with the goal and the day's entry it kept
        shadowOf((ConnectivityManager) diary.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The activity is rebuilt from the same intent with no active network, so the values can
        // only come from what the app stored, such as 650 − 120 = 530.
        FoodActivity again = Robolectric.buildActivity(FoodActivity.class, diary.getIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2100", text(again, R.id.progress_goal_val));
        assertEquals("530", text(again, R.id.progress_net_val));
    }

    /**
     * Holds the intent that form read, so that submit can send the form's result back as the reply
     * to that request.
     */
    private static Intent started;

    /** The food form the diary started. */
    private static FoodQuestionnaireActivity form(FoodActivity diary) {
        started = shadowOf(diary).getNextStartedActivity();
        return Robolectric.buildActivity(FoodQuestionnaireActivity.class, started).setup().get();
    }

    /** Sends the food form as the user does, runs each upload the app starts until done, and hands the form's result back. */
    private static void submit(FoodActivity diary, FoodQuestionnaireActivity form, BooleanSupplier done) {
        form.findViewById(R.id.procedure_done_upload).performClick(); // one page: no sections
        // Each poll takes at most one started service off the queue. Only UploadService intents
        // are run, and any other service is consumed and ignored.
        TestServer.waitFor(() -> {
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null && service.getComponent().getClassName().equals(UploadService.class.getName())) {
                Robolectric.buildService(UploadService.class, service).create().startCommand(0, 1);
            }
            return done.getAsBoolean();
        });
        // The form's result code and data are handed to the diary as the result for the started
        // request, as the system would do.
        shadowOf(diary).receiveResult(started, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    @Test
    public void aSearchedFoodIsAddedUpdatedAndDeleted() throws Exception {
        FoodActivity diary = openDiary();
        TableLayout rows = diary.findViewById(R.id.pillbox_table);
        TestServer.waitFor(() -> rows.getChildCount() == 1);
        // The add button opens a list dialog whose first item is Food.
        diary.findViewById(R.id.imgAdd).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // Food
        FoodQuestionnaireActivity form = form(diary);
        ((SearchView) form.findViewById(R.id.food_search_view)).setQuery("banana", true);
        ListView found = form.findViewById(R.id.food_search_list_view);
        TestServer.waitFor(() -> found.getAdapter().getCount() == 2); // Banana and the "add new" footer
        shadowOf(found).performItemClick(0);
        // The submit is done once two questionnaires for procedure 104 have a caseId above zero:
        // the day's entry and the banana.
        submit(diary, form, () -> Questionnaire.getByPatientAndProcedure("member", 104).stream().filter(q -> q.caseId > 0).count() == 2);
        TestServer.waitFor(() -> rows.getChildCount() == 2);
        View added = rows.getChildAt(1);
        assertEquals("Banana", ((TextView) added.findViewById(R.id.total_net)).getText().toString());
        // The delete button's tag holds the case id, which names the server page for this entry.
        String caseView = "m/cases/view/" + added.findViewById(R.id.pillbox_row_delete).getTag();
        assertTrue(TestServer.page(caseView).contains("<td>59</td><td>105</td>")); // the food's calories per serving
        assertTrue(TestServer.page(caseView).contains("<td>67</td><td>105</td>")); // and its calories
        assertEquals("755", text(diary, R.id.total_plus_cal)); // the day's 650 and the banana's 105

        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) { // a tap opens it again
            // A down followed by an up at the same point counts as a tap on the row.
            added.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
        }
        form = form(diary);
        // field finds an EditText by its current text, so the old name and calories locate the
        // fields to change.
        TestServer.field(form.findViewById(android.R.id.content), "Banana").setText("Two bananas");
        TestServer.field(form.findViewById(android.R.id.content), "105").setText("210");
        // The edit is done once the server page shows both the new name and the new calories.
        submit(diary, form, () -> TestServer.page(caseView).contains("Two bananas") && TestServer.page(caseView).contains("<td>59</td><td>210</td>"));
        assertEquals("Two bananas", ((TextView) rows.getChildAt(1).findViewById(R.id.total_net)).getText().toString());

        rows.getChildAt(1).findViewById(R.id.pillbox_row_delete).performClick();
        // Deleting archives the case on the server, and the row leaves the table.
        TestServer.waitFor(() -> TestServer.page(caseView).contains("Status: Archived"));
        assertEquals(1, rows.getChildCount());
    }
}

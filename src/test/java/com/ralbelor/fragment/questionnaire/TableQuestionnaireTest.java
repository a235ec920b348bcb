/*
 * Tests the table questionnaire screen against TestServer: loading a medication list into a
 * MedicationFragment, adding rows through a child form, archiving a row with its delete button,
 * and finding the server's copy when the screen is opened again. list and medicine read the
 * fragment's ListView, whose row 0 is a header. add taps the add icon, fills the child
 * CreatingQuestionnaireActivity and feeds its result back by hand, because Robolectric does not
 * pass results between activities. One test covers a patient's list, one the user's own list, and
 * one a server reply that is an error.
 */
package com.ralbelor.fragment.questionnaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.TestServer;
import com.ralbelor.activity.CreatingQuestionnaireActivity;
import com.ralbelor.activity.HomeActivity;
import com.ralbelor.activity.base.TableQuestionnaireActivity;
import com.ralbelor.db.model.Questionnaire;
import com.ralbelor.fragment.MedicationFragment;
import com.ralbelor.helper.QuestionnaireHelper;
import com.ralbelor.util.ActivityUtil;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** A table questionnaire: a patient's or the user's own medication list, rows added and one archived. */
@RunWith(RobolectricTestRunner.class)
public class TableQuestionnaireTest {

    private static ListView list(TableQuestionnaireActivity a) {
        // Reads the fragment's listView field directly, so the fragment must already be attached,
        // which setup() in the tests ensures.
        return ((MedicationFragment) a.getSupportFragmentManager().findFragmentById(R.id.medicationFragment)).listView;
    }

    /** The medicine shown in a row (row 0 is the header). */
    private static String medicine(ListView list, int row) {
        // Builds the row's view fresh from the adapter, so the check does not depend on which rows
        // are attached to the ListView. Cell 0 of llColumns holds the medicine.
        LinearLayout cells = list.getAdapter().getView(row, null, list).findViewById(R.id.llColumns);
        return ((TextView) cells.getChildAt(0)).getText().toString();
    }

    /** Adds a row through the add icon: the child form filled and saved. */
    private static void add(TableQuestionnaireActivity a, String medicine) {
        a.getSupportActionBar().getCustomView().findViewById(R.id.imgAdd).performClick();
        // The add icon starts the form by intent. That same intent builds the form here and later
        // serves as the request when the result is handed back.
        Intent add = shadowOf(a).getNextStartedActivity();
        CreatingQuestionnaireActivity c = Robolectric.buildActivity(CreatingQuestionnaireActivity.class, add).setup().get();
        QuestionnaireFragment f = (QuestionnaireFragment) c.getSupportFragmentManager().findFragmentByTag("questionnaire_fragment");
        // Question 301 takes the medicine and 302 a dose.
        QuestionnaireTest.type(f, 301, medicine);
        QuestionnaireTest.type(f, 302, "200 mg");
        c.getSupportActionBar().getCustomView().findViewById(R.id.tvSave).performClick();
        // The form's result intent is read only once the form is finishing, after Save has run.
        TestServer.waitFor(c::isFinishing);
        // receiveResult delivers the form's result to the table screen's onActivityResult. The
        // assert that follows shows this adds the row to the list.
        shadowOf(a).receiveResult(add, Activity.RESULT_OK, shadowOf(c).getResultIntent());
    }

    @Test
    public void addsOneArchivesOneAndTheServerKeepsIt() {
        HomeActivity home = TestServer.signInHome("nurse", "nurse-pass");
        // Opening questionnaire 114 for patient P-1001 starts the table screen by intent. The test
        // takes that intent and builds the activity itself.
        QuestionnaireHelper.openQuestionnaire(home, 114, "P-1001");
        Intent open = shadowOf(home).getNextStartedActivity();
        TableQuestionnaireActivity a = Robolectric.buildActivity(TableQuestionnaireActivity.class, open).setup().get();
        ListView list = list(a);
        TestServer.waitFor(() -> list.getAdapter().getCount() == 2); // the header and the server's one
        assertEquals("Paracetamol", medicine(list, 1));

        add(a, "Ibuprofen");
        assertEquals(3, list.getAdapter().getCount());
        // Uploads the pending row, so the added medicine is on the server before another row is
        // archived.
        TestServer.upload();

        // Row 1 holds the server's Paracetamol. Delete asks for confirmation first, and the
        // dialog's positive button gives it.
        list.getAdapter().getView(1, null, list).findViewById(R.id.btnDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the looper lets the adapter drop the row at once, before the server's reply
        // arrives.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());
        TestServer.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // "Deleting..." until archived
        // The rows are looked up under procedure 103, not the 114 the screen was opened with.
        TestServer.waitFor(() -> Questionnaire.getByPatientAndProcedure("P-1001", 103).get(0).caseId > 0); // uploaded

        // opened again: the server's list has the new one only
        ListView again = list(Robolectric.buildActivity(TableQuestionnaireActivity.class, open).setup().get());
        TestServer.waitFor(() -> again.getAdapter().getCount() == 2 && "Ibuprofen".equals(medicine(again, 1)));
    }

    @Test
    public void aListTheServerAnswersWithAnErrorStopsLoading() {
        HomeActivity home = TestServer.signInHome("nurse", "nurse-pass");
        QuestionnaireHelper.openQuestionnaire(home, 114, "P-1001");
        Intent open = shadowOf(home).getNextStartedActivity();
        // the customer URL now leads where the server answers "Not found"
        ActivityUtil.setCustomerId(home, TestServer.get().customerId(), Uri.parse(TestServer.get().url() + "moved/"));
        TableQuestionnaireActivity a = Robolectric.buildActivity(TableQuestionnaireActivity.class, open).setup().get();
        MedicationFragment m = (MedicationFragment) a.getSupportFragmentManager().findFragmentById(R.id.medicationFragment);
        // The progress bar goes even though the reply is an error. The test waits for that rather
        // than for a row count.
        TestServer.waitFor(() -> m.pgbLoading.getVisibility() == View.GONE);
        assertEquals(1, m.listView.getAdapter().getCount()); // the header only
    }

    @Test
    public void fromTheHomeListTheListIsTheUsersOwn() {
        HomeActivity home = TestServer.signInHome("nurse", "nurse-pass");
        // With no patient id, the rows are stored under the user name "nurse", which is how the
        // checks below look them up.
        QuestionnaireHelper.openQuestionnaire(home, 114); // as a tap in the home list does
        Intent open = shadowOf(home).getNextStartedActivity();
        TableQuestionnaireActivity a = Robolectric.buildActivity(TableQuestionnaireActivity.class, open).setup().get();
        ListView list = list(a);
        TestServer.waitFor(() -> list.getAdapter().getCount() == 2); // the header and the server's one for the nurse
        assertEquals("Metformin", medicine(list, 1));
        add(a, "Ibuprofen");
        add(a, "Cetirizine");
        assertEquals(4, list.getAdapter().getCount());
        // Uploads both added rows before one of the rows is archived.
        TestServer.upload();

        list.getAdapter().getView(1, null, list).findViewById(R.id.btnDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // "Deleting..." until archived
        // Every stored row of the user's list must carry a server case id before the screen is
        // reopened.
        TestServer.waitFor(() -> Questionnaire.getByPatientAndProcedure("nurse", 103).stream().allMatch(q -> q.caseId > 0));

        // opened again: the server's list, under the user name and a facility
        ListView again = list(Robolectric.buildActivity(TableQuestionnaireActivity.class, open).setup().get());
        TestServer.waitFor(() -> again.getAdapter().getCount() == 3);
        // Compared as sets, so the order the server returns the two rows in does not matter.
        assertEquals(new HashSet<>(Arrays.asList("Ibuprofen", "Cetirizine")), new HashSet<>(Arrays.asList(medicine(again, 1), medicine(again, 2))));
        assertTrue(Questionnaire.getByPatientAndProcedure("nurse", 103).stream().allMatch(q -> q.facilityId == 1));
    }
}

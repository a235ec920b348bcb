/*
 * Signs in as the nurse, syncs the patients with PatientSyncService, and then drives the patients
 * tab of the home screen. patientsTab does this shared setup and returns the tab's view, and it
 * also stores the activity that the first test later reads. shown reports how many patients the
 * list's PatientAdapter holds. Each check polls with TestServer.waitFor because the list fills
 * asynchronously. The tests then check paging, search, the status filter and the case list of a
 * chosen patient.
 */
package com.ralbelor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.TestServer;
import com.ralbelor.activity.CaseListActivity;
import com.ralbelor.activity.HomeActivity;
import com.ralbelor.adapter.PatientAdapter;
import com.ralbelor.db.model.Patient;
import com.ralbelor.sync.service.CaseSyncService;
import com.ralbelor.sync.service.PatientSyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The patients sync into the database and show in the patients tab in pages of 30, found by
 * search and status; a patient's cases sync and show.
 */
@RunWith(RobolectricTestRunner.class)
public class PatientListTest {

    /**
     * Set by patientsTab, so each test must call patientsTab before reading it, as the first test
     * does to get the next started activity.
     */
    private HomeActivity activity;

    /** Signs in as the nurse, syncs the patients and opens the home screen's patients tab. */
    private View patientsTab() throws Exception {
        Intent home = TestServer.signIn("nurse", "nurse-pass");
        // The sync must finish without error before the count is read, because
        // Patient.getPatientCount reads the local database that the sync fills.
        assertFalse(TestServer.sync(PatientSyncService.class, "com.ralbelor.clickdermplus.provider.PatientProvider")
                .hasError());
        // 31 is one more than a page of 30, which leaves exactly one patient for the load-more
        // step checked in the first test.
        assertEquals(31, Patient.getPatientCount());
        activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        // More than three fragments means the home screen's tab fragments are attached. Looking
        // earlier could find no PatientListFragment, and the get() below would then throw.
        TestServer.waitFor(() -> activity.getSupportFragmentManager().getFragments().size() > 3);
        return activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PatientListFragment).findFirst().get().getView();
    }

    private static int shown(ListView list) {
        // Returns -1 while no adapter is set, so a wait on a count keeps polling instead of
        // throwing. getItems counts only patients, while the adapter's getCount also includes the
        // load-more row.
        return list.getAdapter() == null ? -1 : ((PatientAdapter) list.getAdapter()).getItems().size();
    }

    @Test
    public void patientsAndTheirCasesSyncAndShow() throws Exception {
        View tab = patientsTab();
        ListView patients = tab.findViewById(R.id.lvPatients);
        // a page of 30 and the load-more row; scrolling to the end loads the last patient
        TestServer.waitFor(() -> shown(patients) == 30 && patients.getAdapter().getCount() == 31);
        // Position 30 is the load-more row after 30 patients. Selecting it loads the last patient,
        // and the extra row then goes away, so both counts become 31.
        patients.setSelection(30);
        TestServer.waitFor(() -> shown(patients) == 31 && patients.getAdapter().getCount() == 31);

        EditText search = tab.findViewById(R.id.edtSearch);
        search.setText("silva");
        // The search runs on the editor's search action; setting the text alone is not what
        // triggers it here.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestServer.waitFor(() -> patients.getAdapter().getCount() == 1);

        // The click only records the started intent. The case list activity is built by hand from
        // that intent below.
        shadowOf(patients).performItemClick(0);
        Intent cases = shadowOf(activity).getNextStartedActivity();
        assertEquals("P-1002", cases.getStringExtra("patient_identifier"));
        // The cases are synced after the patient is picked, so the case list built next reads them
        // from the database.
        assertFalse(TestServer.sync(CaseSyncService.class, "com.ralbelor.clickdermplus.provider.CaseProvider")
                .hasError());
        CaseListActivity caseList = Robolectric.buildActivity(CaseListActivity.class, cases).setup().get();
        ListView list = caseList.findViewById(R.id.lvCases);
        TestServer.waitFor(() -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void statusFilterNarrowsTheListAndItsSearch() throws Exception {
        View tab = patientsTab();
        ListView patients = tab.findViewById(R.id.lvPatients);
        TestServer.waitFor(() -> shown(patients) == 30);
        tab.findViewById(R.id.vwStatus).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView statuses = dialog.getListView();
        for (int i = 0; i < statuses.getCount(); i++) {
            if ("follow-up".equals(statuses.getItemAtPosition(i))) {
                shadowOf(statuses).performItemClick(i);
            }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> shown(patients) == 2); // Omar Haddad, Grace Obi
        assertEquals("(follow-up)", ((TextView) tab.findViewById(R.id.tvFilterStatus)).getText().toString());

        EditText search = tab.findViewById(R.id.edtSearch);
        search.setText("grace");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestServer.waitFor(() -> shown(patients) == 1);
        assertEquals("P-1006", ((Patient) patients.getItemAtPosition(0)).getIdentifier());
    }
}

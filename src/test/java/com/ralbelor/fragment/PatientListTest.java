package com.ralbelor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.ralbelor.R;
import com.ralbelor.TestServer;
import com.ralbelor.activity.CaseListActivity;
import com.ralbelor.activity.HomeActivity;
import com.ralbelor.db.model.Patient;
import com.ralbelor.sync.service.CaseSyncService;
import com.ralbelor.sync.service.PatientSyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J15: the patients sync into the database and show in the patients tab; a patient's cases sync and show. */
@RunWith(RobolectricTestRunner.class)
public class PatientListTest {

    @Test
    public void patientsAndTheirCasesSyncAndShow() throws Exception {
        Intent home = TestServer.signIn("nurse", "nurse-pass");
        assertFalse(TestServer.sync(PatientSyncService.class, "com.ralbelor.clickdermplus.provider.PatientProvider")
                .hasError());
        assertEquals(6, Patient.getPatientCount());

        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        TestServer.waitFor(() -> activity.getSupportFragmentManager().getFragments().size() > 3);
        View tab = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PatientListFragment).findFirst().get().getView();
        ListView patients = tab.findViewById(R.id.lvPatients);
        TestServer.waitFor(() -> patients.getAdapter() != null && patients.getAdapter().getCount() == 6);

        EditText search = tab.findViewById(R.id.edtSearch);
        search.setText("silva");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestServer.waitFor(() -> patients.getAdapter().getCount() == 1);

        shadowOf(patients).performItemClick(0);
        Intent cases = shadowOf(activity).getNextStartedActivity();
        assertEquals("P-1002", cases.getStringExtra("patient_identifier"));
        assertFalse(TestServer.sync(CaseSyncService.class, "com.ralbelor.clickdermplus.provider.CaseProvider")
                .hasError());
        CaseListActivity caseList = Robolectric.buildActivity(CaseListActivity.class, cases).setup().get();
        ListView list = caseList.findViewById(R.id.lvCases);
        TestServer.waitFor(() -> list.getAdapter().getCount() == 1);
    }
}

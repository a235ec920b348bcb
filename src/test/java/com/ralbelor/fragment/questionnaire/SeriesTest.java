/*
 * Tests, under Robolectric, that a series question on a questionnaire's "Lists" tab lists the
 * chosen sheet's rows and uploads the answers picked from them. One test works offline from tables
 * that a sync job stored after sign-in; the other two load the lists online. runSeriesJob runs the
 * sync service's job by hand. rows and names read the question's child rows and the contents of
 * their adapters, and syrups and syrupParacetamol choose the sheet and then a medicine. Each step
 * polls TestServer.waitFor, because the lists load in the background.
 */
package com.ralbelor.fragment.questionnaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;

import com.ralbelor.R;
import com.ralbelor.TestServer;
import com.ralbelor.db.model.SeriesQuestion;
import com.ralbelor.service.SeriesSyncService;
import com.ralbelor.view.DropDownQuestion;


import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A series question lists the chosen sheet's rows, online and from the tables synced after sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SeriesTest {

    /** Runs the series sync job the app scheduled as the job scheduler would, handing it the work item. */
    private static void runSeriesJob(Intent work) throws Exception {
        // The one-slot array lets the proxy hand the work item out once and then answer null,
        // which the service reads as an empty queue; without the reset it would dequeue the same
        // item again and again.
        JobWorkItem[] items = {new JobWorkItem(work)};
        Binder callback = new Binder();
        // A dynamic proxy stands in for the scheduler's callback. Attaching it to a real Binder
        // under the interface's descriptor lets a local-interface lookup on that binder find the
        // proxy instead of making a transaction.
        callback.attachInterface((IJobCallback) Proxy.newProxyInstance(IJobCallback.class.getClassLoader(),
                new Class<?>[]{IJobCallback.class}, (p, m, a) -> {
                    if (m.getName().equals("dequeueWork")) {
                        JobWorkItem next = items[0];
                        items[0] = null;
                        return next;
                    }
                    // asBinder must give back the same Binder. Any other callback method gets true
                    // if it returns boolean and null otherwise.
                    return m.getName().equals("asBinder") ? callback : m.getReturnType() == boolean.class ? Boolean.TRUE : null;
                }), "android.app.job.IJobCallback");
        // 99 is the job id, the same one the offline test found pending; every other argument is
        // null or false.
        JobParameters params = new JobParameters(callback, null, 99, null, null, null, 0, false, false, false, null, null, null);
        // Binds the service through Robolectric and calls startJob on its binder interface, the
        // entry point the system scheduler would use.
        IJobService.Stub.asInterface(Robolectric.setupService(SeriesSyncService.class).onBind(new Intent())).startJob(params);
    }

    /** The rows of a series question: the sheet picker, then one per column. */
    private static ViewGroup rows(View series) {
        // Climbs from the sheet spinner to the DropDownQuestion that wraps it. That view's parent
        // holds the picker row followed by one row per column, so child 1 is the first column.
        View v = series.findViewById(R.id.spnOption);
        while (!(v instanceof DropDownQuestion)) v = (View) v.getParent();
        return (ViewGroup) v.getParent();
    }

    private static List<String> names(Adapter adapter, int from) {
        List<String> names = new ArrayList<>();
        // Collects the items from index from to the end, as strings. Passing 1 skips a spinner's
        // leading "choose" item, and passing 0 takes all of them.
        for (int i = from; i < adapter.getCount(); i++) names.add(adapter.getItem(i).toString());
        return names;
    }

    @Test
    public void syncedSeriesTablesFillTheDropdownsOffline() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestServer.signIn("nurse", "nurse-pass");
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        TestServer.waitFor(() -> jobs.getPendingJob(99) != null); // the sync after sign-in asks for the series
        assertEquals(SeriesSyncService.class.getName(), jobs.getPendingJob(99).getService().getClassName());
        // The work item carries search_id 1, the same id whose stored SeriesQuestion status is
        // polled next.
        runSeriesJob(new Intent(app, SeriesSyncService.class).putExtra("search_id", 1));
        // Waiting for the done status means the tables are in the database before the network
        // goes.
        TestServer.waitFor(() -> SeriesQuestion.getBySearchId(1).syncStatus == SeriesQuestion.SYNC_STATUS_DONE);

        QuestionnaireFragment f = QuestionnaireTest.open(101, "P-1001");
        // The network is cleared only after the questionnaire is open, so the dropdowns that load
        // afterwards can only use the synced tables.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null); // offline now
        syrupParacetamol(f);
    }

    /** The series question of the "Lists" tab once its "Syrups" sheet is chosen and the medicine input has its list. */
    private static View syrups(QuestionnaireFragment f) {
        // Idling the main looper lets the pager build the page before the question's view is
        // fetched.
        f.mViewPager.setCurrentItem(3); // "Lists"
        shadowOf(Looper.getMainLooper()).idle();
        View series = f.mProcedure.getPage(1302).element.getViewWithoutUpdate();
        ((Spinner) series.findViewById(R.id.spnOption)).setSelection(2); // the "Syrups" sheet
        // Three children means the picker plus the sheet's two columns. The test also waits for
        // the first column's input to get an adapter, since that list arrives after the sheet is
        // chosen.
        TestServer.waitFor(() -> rows(series).getChildCount() == 3
                && ((AutoCompleteTextView) rows(series).getChildAt(1).findViewById(R.id.edtInput)).getAdapter() != null);
        return series;
    }

    /** The "Lists" tab: the "Syrups" sheet lists its medicines only, and Paracetamol its syrup strength only. */
    private static void syrupParacetamol(QuestionnaireFragment f) {
        View series = syrups(f);
        AutoCompleteTextView medicine = rows(series).getChildAt(1).findViewById(R.id.edtInput);
        List<String> medicines = names(medicine.getAdapter(), 0);
        // The list is sorted before the compare, so the order the rows come back in does not
        // matter.
        assertEquals(Arrays.asList("Cough syrup", "Ibuprofen", "Paracetamol"), medicines.stream().sorted().collect(Collectors.toList()));
        // A ListView on the same adapter is passed as the click's parent. It stands in for the
        // dropdown popup a user would tap in.
        ListView shown = new ListView(f.getActivity());
        shown.setAdapter(medicine.getAdapter());
        medicine.getOnItemClickListener().onItemClick(shown, null, medicines.indexOf("Paracetamol"), 0);
        // Picking a medicine reloads the strength spinner. A count above 1 means items have
        // arrived after the leading "choose" entry.
        TestServer.waitFor(() -> ((Spinner) rows(series).getChildAt(2).findViewById(R.id.spnOption)).getCount() > 1);
        Spinner strength = rows(series).getChildAt(2).findViewById(R.id.spnOption);
        assertEquals(Arrays.asList("120 mg/5 ml"), names(strength.getAdapter(), 1)); // after the "choose" item
    }

    /** Lets the given real time go by (the input reports typed text after a pause of half a second). */
    private static void pause(long millis) {
        // Waits on the system clock rather than advancing the looper's clock. 700 ms is longer
        // than the half-second pause.
        long end = System.currentTimeMillis() + millis;
        TestServer.waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void aMedicineTypedAfterASearchWithOneMatchIsTheOneUploaded() throws Exception {
        QuestionnaireFragment f = QuestionnaireTest.open(101, "P-1001");
        View series = syrups(f);
        AutoCompleteTextView medicine = rows(series).getChildAt(1).findViewById(R.id.edtInput);
        medicine.setText("Paracetamol");
        pause(700);
        Adapter listed = medicine.getAdapter();
        // The search swaps in a new adapter. Holding the old one lets the test wait until the
        // result has actually been applied.
        medicine.onEditorAction(EditorInfo.IME_ACTION_SEARCH); // finds Paracetamol only
        TestServer.waitFor(() -> medicine.getAdapter() != listed);
        // Ibuprofen is not in the one-match search result, so the upload must carry the typed text
        // rather than the earlier match.
        medicine.setText("Ibuprofen");
        pause(700);
        QuestionnaireTest.type(f, 1001, "Max"); // required
        String uploaded = QuestionnaireTest.submit(f);
        assertTrue(uploaded, uploaded.contains("{\"id\":1321,\"answerId\":-1,\"answer\":\"Ibuprofen\"}"));
    }

    @Test
    public void theChosenSheetListsItsMedicinesOnlineAndTheAnswerIsUploaded() throws Exception {
        QuestionnaireFragment f = QuestionnaireTest.open(101, "P-1001");
        syrupParacetamol(f);
        QuestionnaireTest.type(f, 1001, "Max"); // required
        String uploaded = QuestionnaireTest.submit(f);
        // The uploaded JSON escapes the slash as \/, which is why the expected text has a
        // backslash before it.
        assertTrue(uploaded, uploaded.contains("{\"id\":1322,\"answerId\":-1,\"answer\":\"120 mg\\/5 ml\"}"));
    }
}

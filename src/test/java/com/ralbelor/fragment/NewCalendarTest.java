/*
 * Robolectric tests of the calendar. openCalendar syncs events and tasks through TestServer, waits
 * for the home fragments, and opens the third item of the More tab; the calendar is that tab's
 * first child fragment. The tests mark a task done through its confirmation dialog, check the day,
 * week and month modes with the cells helper, run a sync after a cancelled one, and edit an event
 * before syncing it back. find, row and first read rows out of RecyclerViews in different ways.
 */
package com.ralbelor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.ralbelor.R;
import com.ralbelor.TestServer;
import com.ralbelor.activity.EditEventActivity;
import com.ralbelor.activity.HomeActivity;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Event;
import com.ralbelor.db.model.Task;
import com.ralbelor.sync.account.AccountGenerator;
import com.ralbelor.sync.service.EventSyncService;
import com.ralbelor.sync.service.TaskSyncService;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;

/** Events and tasks sync; the calendar (More → Calendar) shows them by day, week and month; a task is marked done; an event is edited. */
@RunWith(RobolectricTestRunner.class)
public class NewCalendarTest {

    /**
     * find locates the task's checkbox by this exact text.
     */
    private static final String TASK = "Call Ana Silva about her results";

    /** Signs in as the nurse, syncs events and tasks, and opens More → Calendar; returns its view. */
    private static View openCalendar(HomeActivity home) throws Exception {
        // Both syncs must finish without errors before the calendar is opened.
        assertFalse(TestServer.sync(EventSyncService.class, "com.ralbelor.clickdermplus.provider.EventProvider")
                .hasError());
        assertFalse(TestServer.sync(TaskSyncService.class, "com.ralbelor.clickdermplus.provider.TaskProvider")
                .hasError());
        // The MoreTabFragment can only be found once home has attached more than four fragments.
        TestServer.waitFor(() -> home.getSupportFragmentManager().getFragments().size() > 4);
        Fragment more = home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MoreTabFragment).findFirst().get();
        shadowOf((ListView) more.getView().findViewById(R.id.lvItems)).performItemClick(2); // schools, cases, calendar
        TestServer.waitFor(() -> !more.getChildFragmentManager().getFragments().isEmpty());
        // The calendar is the first child fragment of the More tab.
        return more.getChildFragmentManager().getFragments().get(0).getView();
    }

    @Test
    public void syncedTasksShowAndOneIsMarkedDone() throws Exception {
        HomeActivity home = TestServer.signInHome("nurse", "nurse-pass");
        View calendar = openCalendar(home);
        ((TabLayout) calendar.findViewById(R.id.tabLayout)).getTabAt(1).select(); // Tasks
        RecyclerView tasks = calendar.findViewById(R.id.rcvTasks);
        CheckBox[] task = new CheckBox[1];
        // The test polls until the checkbox has been laid out, and the one-slot array keeps it for
        // the click.
        TestServer.waitFor(() -> (task[0] = find(tasks)) != null);

        task[0].performClick();
        String confirm = home.getString(R.string.confirm_done_task); // not the biometric prompt shown beside it
        // Of all shown dialogs, only the AlertDialog whose message is the confirmation text gets
        // its positive button clicked.
        ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).map(d -> (AlertDialog) d)
                .filter(d -> confirm.contentEquals(((TextView) d.findViewById(android.R.id.message)).getText()))
                .findFirst().get()
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The task with id 501 must be stored as Done.
        TestServer.waitFor(() -> "Done".equals(Task.getById(501).taskStatus));
        TestServer.waitFor(() -> find(tasks) == null || !find(tasks).isEnabled()); // no longer open
    }

    /** Counts the shown day cells of the grid, and those with this day number whose event dot shows. */
    private static int[] cells(View v, String day) {
        // n[0] counts shown day cells and n[1] counts those whose text is the given day and whose
        // dot is shown; a week view gives {7, 1}.
        int[] n = new int[2];
        if (v.getId() == R.id.calendarDayText && v.isShown()) {
            n[0]++;
            // The dot is looked up under the day text's parent, so each cell's own dot is checked.
            View dot = ((View) v.getParent()).findViewById(R.id.dotView);
            n[1] += day.contentEquals(((TextView) v).getText()) && dot.isShown() ? 1 : 0;
        }
        // The method recurses over the whole subtree, adding each child's two counts to this
        // view's counts.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            int[] c = cells(((ViewGroup) v).getChildAt(i), day);
            n[0] += c[0];
            n[1] += c[1];
        }
        return n;
    }

    /** The row the list shows at this position, scrolled to or not. */
    @SuppressWarnings("unchecked")
    private static View row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = list.getAdapter();
        // A new holder is created and bound through the adapter itself, so the row does not depend
        // on which rows are laid out.
        RecyclerView.ViewHolder h = a.createViewHolder(list, a.getItemViewType(position));
        a.bindViewHolder(h, position);
        return h.itemView;
    }

    /** The text of the first row of a list, once it has one. */
    private static String first(RecyclerView list, int id) {
        // The test waits until the first laid-out row exists and contains the view with this id.
        TestServer.waitFor(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(id) != null);
        return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
    }

    @Test
    public void dayWeekAndMonthShowTheSyncedEventsAndTasks() throws Exception {
        View calendar = openCalendar(TestServer.signInHome("nurse", "nurse-pass"));
        ViewGroup modes = calendar.findViewById(R.id.segmentedControl);
        View grid = calendar.findViewById(R.id.calendarView);
        // Tomorrow's day of the month as unpadded text, to match against the grid's day labels.
        String tomorrow = "" + LocalDate.now().plusDays(1).getDayOfMonth();

        modes.getChildAt(2).performClick(); // Day: no grid; tomorrow's event
        assertFalse(grid.isShown());
        // The next button moves the day view one day ahead.
        calendar.findViewById(R.id.imgNext).performClick();
        assertTrue(first(calendar.findViewById(R.id.rcvEvents), R.id.tvTitle).startsWith("Follow-up visit")); // maybe edited

        TabLayout tabs = calendar.findViewById(R.id.tabLayout);
        tabs.getTabAt(1).select();
        RecyclerView tasks = calendar.findViewById(R.id.rcvTasks);
        // Every adapter position is rendered through row, so the task is found even when it is off
        // screen.
        TestServer.waitFor(() -> tasks.getAdapter() != null && IntStream.range(0, tasks.getAdapter().getItemCount())
                .mapToObj(i -> row(tasks, i).findViewById(R.id.cbTask))
                .anyMatch(c -> c != null && "Order supplies".contentEquals(((TextView) c).getText()))); // no due date
        tabs.getTabAt(0).select();

        modes.getChildAt(1).performClick(); // Week: one row, tomorrow's dot
        // The week view shows seven day cells, and exactly one of them is tomorrow with its dot.
        TestServer.waitFor(() -> Arrays.equals(cells(grid, tomorrow), new int[]{7, 1}));
        modes.getChildAt(0).performClick(); // Month: four to six rows
        // The month view shows at least 28 day cells and still only one dot on tomorrow's number.
        TestServer.waitFor(() -> cells(grid, tomorrow)[0] >= 28 && cells(grid, tomorrow)[1] == 1);
    }

    @Test
    public void anEventSyncAfterACancelledOneRunsToItsEnd() throws Exception {
        TestServer.signIn("nurse", "nurse-pass");
        Application app = RuntimeEnvironment.getApplication();
        String authority = "com.ralbelor.clickdermplus.provider.EventProvider";
        // A sync context whose callbacks do nothing, used only to start and then cancel a sync.
        ISyncContext cancelled = new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
            }
        };
        // The adapter's binder accepts calls only from the system uid, so the calling uid is set
        // here and reset once the cancel has been sent.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID); // as the system's sync manager
        // The sync adapter is obtained from the binder the service returns, as the sync manager
        // would get it.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.setupService(EventSyncService.class).onBind(new Intent()));
        adapter.startSync(cancelled, authority, AccountGenerator.createAccount(app, UserInfo.getUserLoggedIn().email), new Bundle());
        adapter.cancelSync(cancelled); // e.g. the network went
        ShadowBinder.reset();

        SyncResult next;
        // The test keeps syncing while it gets syncAlreadyInProgress, until a sync runs instead of
        // being refused.
        do {
            next = TestServer.sync(EventSyncService.class, authority);
        } while (next.syncAlreadyInProgress);
        assertFalse(next.hasError());
        // The events_changed broadcasts are counted.
        long changed = shadowOf(app).getBroadcastIntents().stream().filter(i -> "events_changed".equals(i.getAction())).count();
        assertTrue(changed > 0); // the calendar is told; a sync cut short after its first page tells nothing
    }

    @Test
    public void anOpenedEventIsEditedAndReachesTheServer() throws Exception {
        HomeActivity home = TestServer.signInHome("nurse", "nurse-pass");
        View calendar = openCalendar(home);
        ((ViewGroup) calendar.findViewById(R.id.segmentedControl)).getChildAt(2).performClick();
        calendar.findViewById(R.id.imgNext).performClick();
        RecyclerView events = calendar.findViewById(R.id.rcvEvents);
        first(events, R.id.tvTitle);
        while (shadowOf(home).getNextStartedActivity() != null) ;
        events.getChildAt(0).performClick();

        EditEventActivity edit = Robolectric.buildActivity(EditEventActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        EditText name = TestServer.field(edit.findViewById(R.id.container), "Follow-up visit");
        name.setText("Follow-up visit, room 2");
        edit.findViewById(R.id.btnSave).performClick();
        // upload sends the saved change, and the test then polls the server's calendar page for
        // the new name.
        TestServer.upload();
        TestServer.waitFor(() -> TestServer.page("m/event/calendar").contains("Follow-up visit, room 2"));

        TestServer.sync(EventSyncService.class, "com.ralbelor.clickdermplus.provider.EventProvider"); // the server's copy
        // After the sync, the stored event keeps the description and type that the edit did not
        // change.
        Event synced = Event.getByIdOrCaseId(401, 301);
        assertEquals("Check the fever", synced.description);
        assertEquals("Follow up appointment", synced.type);
    }

    private static CheckBox find(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(R.id.cbTask);
            // Rows without a task checkbox are skipped, and the first checkbox whose text is TASK
            // is returned.
            if (v != null && TASK.contentEquals(((CheckBox) v).getText())) {
                return (CheckBox) v;
            }
        }
        return null;
    }
}

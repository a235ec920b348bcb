package com.ralbelor.fragment;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.ralbelor.R;
import com.ralbelor.TestServer;
import com.ralbelor.activity.HomeActivity;
import com.ralbelor.db.model.Task;
import com.ralbelor.sync.service.EventSyncService;
import com.ralbelor.sync.service.TaskSyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J17: events and tasks sync; the calendar (More → Calendar) shows today's tasks; one is marked done. */
@RunWith(RobolectricTestRunner.class)
public class NewCalendarTest {

    private static final String TASK = "Call Ana Silva about her results";

    @Test
    public void syncedTasksShowAndOneIsMarkedDone() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                TestServer.signIn("nurse", "nurse-pass")).setup().get();
        assertFalse(TestServer.sync(EventSyncService.class, "com.ralbelor.clickdermplus.provider.EventProvider")
                .hasError());
        assertFalse(TestServer.sync(TaskSyncService.class, "com.ralbelor.clickdermplus.provider.TaskProvider")
                .hasError());

        TestServer.waitFor(() -> home.getSupportFragmentManager().getFragments().size() > 4);
        Fragment more = home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MoreTabFragment).findFirst().get();
        shadowOf((ListView) more.getView().findViewById(R.id.lvItems)).performItemClick(2); // schools, cases, calendar
        TestServer.waitFor(() -> !more.getChildFragmentManager().getFragments().isEmpty());
        View calendar = more.getChildFragmentManager().getFragments().get(0).getView();
        ((TabLayout) calendar.findViewById(R.id.tabLayout)).getTabAt(1).select(); // Tasks
        RecyclerView tasks = calendar.findViewById(R.id.rcvTasks);
        CheckBox[] task = new CheckBox[1];
        TestServer.waitFor(() -> (task[0] = find(tasks)) != null);

        task[0].performClick();
        String confirm = home.getString(R.string.confirm_done_task); // not the biometric prompt shown beside it
        ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).map(d -> (AlertDialog) d)
                .filter(d -> confirm.contentEquals(((TextView) d.findViewById(android.R.id.message)).getText()))
                .findFirst().get()
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> "Done".equals(Task.getById(501).taskStatus));
        TestServer.waitFor(() -> find(tasks) == null || !find(tasks).isEnabled()); // no longer open
    }

    private static CheckBox find(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(R.id.cbTask);
            if (v != null && TASK.contentEquals(((CheckBox) v).getText())) {
                return (CheckBox) v;
            }
        }
        return null;
    }
}

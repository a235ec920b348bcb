/*
 * Checks that signing in schedules an alarm whose PendingIntent starts UpdateQuestionnaireService,
 * and that running that service overwrites a locally changed questionnaire with the server's copy.
 */
package com.ralbelor.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.ralbelor.TestServer;
import com.ralbelor.db.model.ProcedureModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The daily alarm set at sign-in starts the refresh, which stores the server's questionnaires again. */
@RunWith(RobolectricTestRunner.class)
public class UpdateQuestionnaireServiceTest {

    @Test
    public void dailyAlarmRefreshesTheStoredQuestionnaires() {
        TestServer.signIn("nurse", "nurse-pass");
        ProcedureModel stale = ProcedureModel.getById(101);
        // A local edit, so the refresh shows as the title returning to the server's "Clinic
        // visit".
        stale.title = "Stale title";
        stale.save();

        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        Intent refresh = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(UpdateQuestionnaireService.class.getName(), refresh.getComponent().getClassName());
        // The alarm is not fired; the service is built from its saved intent and started with
        // flags 0 and start id 1.
        Robolectric.buildService(UpdateQuestionnaireService.class, refresh).create().startCommand(0, 1);
        TestServer.waitFor(() -> "Clinic visit".equals(ProcedureModel.getById(101).title));
    }
}

/*
 * A user whose profile needs filling in is sent from the home screen to
 * ProfileQuestionnaireActivity. The form loads answers from the server's profile. The test then
 * types a phone number, submits from the first tab and runs the upload. After that, the app must
 * start the home screen, and the signed-in user must no longer need a profile update.
 */
package com.ralbelor.fragment.questionnaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ralbelor.R;
import com.ralbelor.TestServer;
import com.ralbelor.activity.HomeActivity;
import com.ralbelor.activity.ProfileQuestionnaireActivity;
import com.ralbelor.adapter.PagerAdapter;
import com.ralbelor.app.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A new user is sent to the profile questionnaire. */
@RunWith(RobolectricTestRunner.class)
public class ProfileQuestionnaireTest {

    @Test
    public void newUserFillsInTheProfileAndGoesHome() throws Exception {
        HomeActivity home = TestServer.signInHome("newbie", "newbie-pass");
        // Right after sign-in, the home screen starts the profile questionnaire instead of staying
        // open.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ProfileQuestionnaireActivity.class.getName(), next.getComponent().getClassName());
        ProfileQuestionnaireActivity a = Robolectric.buildActivity(ProfileQuestionnaireActivity.class, next).setup().get();
        QuestionnaireFragment f = (QuestionnaireFragment) a.getSupportFragmentManager().findFragmentByTag("questionnaire_fragment");
        // The profile loads asynchronously, so the test waits until question 502 holds the
        // server's value.
        TestServer.waitFor(() -> "Brook".equals(f.getAnswer(502))); // from the server's profile
        QuestionnaireTest.type(f, 503, "5550199");
        ((PagerAdapter) f.mViewPager.getAdapter()).getFragments().get(0).getView().findViewById(R.id.procedure_done_upload).performClick();
        // Runs the upload queued by the submit; otherwise nothing reaches the server.
        TestServer.upload();
        // the server takes the profile as filled in; the app syncs and opens the home screen
        TestServer.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertFalse(UserInfo.getUserLoggedIn().needUpdateProfile); // as the server now says
    }
}

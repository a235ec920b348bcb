/*
 * Walks the registration flow from the login screen's register button through RegisterActivity's
 * steps in fltContainer: invite code, organisation info, contact, verification code and profile.
 * The finished RegisterActivity's result is fed back to the login screen, which then signs the new
 * user in. Helpers wait for each step fragment, read its text, and fill a field and press next. A
 * wrong code is rejected with a dialog before the correct one goes on.
 */
package com.ralbelor.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.ralbelor.R;
import com.ralbelor.TestServer;
import com.ralbelor.app.UserInfo;
import com.ralbelor.v2.register.InviteCodeFragment;
import com.ralbelor.v2.register.OrgInfoFragment;
import com.ralbelor.v2.register.RegisterPhoneFragment;
import com.ralbelor.v2.register.SetupProfileFragment;
import com.ralbelor.v2.register.VerifyCodeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Registration from the login screen, invite code to signed in; a wrong verification code doesn't go on. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /** Waits for the step to be on screen and returns its view. */
    private static View step(RegisterActivity reg, Class<? extends Fragment> type) {
        // Steps change after server replies, so this waits until the fragment in fltContainer is
        // of the given type.
        TestServer.waitFor(() -> type.isInstance(reg.getSupportFragmentManager().findFragmentById(R.id.fltContainer)));
        // requireView throws if the fragment has no view yet.
        return reg.getSupportFragmentManager().findFragmentById(R.id.fltContainer).requireView();
    }

    private static String text(View step, int id) {
        return ((TextView) step.findViewById(id)).getText().toString();
    }

    /**
     * Every step's next button shares the btnNext id, so one helper fills the field and submits
     * any step.
     */
    private static void next(View step, int id, String text) {
        ((TextView) step.findViewById(id)).setText(text);
        step.findViewById(R.id.btnNext).performClick();
    }

    @Test
    public void registersWithInviteCodeAndEmailThenSignsIn() {
        TestServer.useIn(RuntimeEnvironment.getApplication());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_register).performClick();
        // The request intent is kept so the registration result can answer it later.
        Intent request = shadowOf(login).getNextStartedActivity();
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, request).setup().get();

        next(step(reg, InviteCodeFragment.class), R.id.etCode, "JOIN-NEW");
        View org = step(reg, OrgInfoFragment.class);
        assertEquals("Thank you for joining Demo Community Clinic!", text(org, R.id.tvThankful));
        org.findViewById(R.id.btnNext).performClick();
        View phone = step(reg, RegisterPhoneFragment.class);
        phone.findViewById(R.id.tvSwitchMethod).performClick(); // by email: the invite's, filled in
        next(phone, R.id.etEmail, "new.member@mail.example");

        View verify = step(reg, VerifyCodeFragment.class);
        // The code is read from TestServer for that email.
        String code = TestServer.get().verificationCode("new.member@mail.example"); // as read from the mail
        // A wrong code one above the real one, wrapped to four digits: "0420" gives "0421" and
        // "9999" gives "0000"; this assumes four-digit codes.
        next(verify, R.id.etCode, String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The dialog's message is read from its android.R.id.message view.
        assertEquals("The verification code is not correct.", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        // Dismissed so the next latest-dialog check does not see it again.
        ShadowDialog.getLatestDialog().dismiss();
        next(verify, R.id.etCode, code);

        View profile = step(reg, SetupProfileFragment.class);
        // The given name comes filled in from the invite.
        assertEquals("Noah", text(profile, R.id.etGivenName));
        ((TextView) profile.findViewById(R.id.etUsername)).setText("noah");
        ((TextView) profile.findViewById(R.id.etPassword)).setText("noah-pass");
        next(profile, R.id.etConfirmPassword, "noah-pass");
        // The activity finishes on success with RESULT_OK and a result intent.
        TestServer.waitFor(reg::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());

        // The result intent is passed to the login screen as if returned from the registration
        // screen it started.
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, shadowOf(reg).getResultIntent());
        TestServer.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The login screen signs in with the account just created.
        assertEquals("noah", UserInfo.getUserLoggedIn().userName);
    }
}

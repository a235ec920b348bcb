/*
 * Drives the whole biometric path with BiometricDevice standing in for the hardware. After a
 * password sign-in, home asks to enable biometrics; accepting and touching the sensor turns the
 * setting on. Logout then leads back to login, where the biometric button and a second touch
 * finish the sign-in. The test checks that home was started without the password flag and that a
 * user is logged in.
 */
package com.ralbelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.ralbelor.R;
import com.ralbelor.TestServer;
import com.ralbelor.activity.base.BaseHomeActivity;
import com.ralbelor.app.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Biometric sign-in is enabled after a password sign-in and, after logout, signs in with the stored password. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BiometricDevice.Sensor.class)
public class BiometricLoginTest {

    @Test
    public void enablesBiometricThenSignsInWithIt() {
        // Must run before the sign-in, so the keystore provider and biometric availability exist
        // before any screen asks for them.
        BiometricDevice.install();
        HomeActivity home = TestServer.signInHome("nurse", "nurse-pass");
        // The enable prompt is expected to be the newest dialog after home opens.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.enable_biometric_prompt), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Completes the prompt that the positive button opened.
        BiometricDevice.touch();
        TestServer.waitFor(UserInfo::isEnableBiometricAuthentication);

        home.getSupportActionBar().getCustomView().findViewById(R.id.tvLogout).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        login.findViewById(R.id.btnBiometricLogin).performClick();
        BiometricDevice.touch();
        TestServer.waitFor(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The default is true, so a missing extra also fails this check.
        assertFalse(next.getBooleanExtra(BaseHomeActivity.LOGIN_BY_PASSWORD, true));
        assertTrue(UserInfo.isUserLoggedIn());
    }
}

/*
 * Before each test ActiveAndroid is initialized for the app, so models can be saved. One user is
 * stored and must then be found by username and by email whatever the letter case, and not found
 * for an unknown name. Deleting by email in mixed case must remove the user, so a later lookup by
 * username finds nothing.
 */
package com.ralbelor.db.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.activeandroid.ActiveAndroid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stored user that offline sign-in looks up: by username or email, any letter case. */
@RunWith(RobolectricTestRunner.class)
public class UserTest {

    @Before
    public void setUp() {
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void findsAndDeletesStoredUserByUsernameOrEmailIgnoringCase() {
        User user = new User();
        user.userId = 7;
        user.userName = "Nurse";
        user.email = "Nurse@Health.example";
        user.save();

        // "NURSE" matches the stored "Nurse", so the lookup ignores case.
        assertEquals(7, User.getByUsernameOrEmail("NURSE").userId);
        assertEquals(7, User.getByUsernameOrEmail("nurse@health.example").userId);
        assertNull(User.getByUsernameOrEmail("other"));

        // The delete is keyed on the email in yet another letter case, and the lookup by username
        // then returns null.
        User.deleteByUsernameOrEmail("nurse@HEALTH.example");
        assertNull(User.getByUsernameOrEmail("nurse"));
    }
}

/*
 * Drives the settings screens against the test server. A saved phone number must come back when
 * the profile screen is reopened, and a password change must end at LoginActivity with nobody
 * signed in. Favourites are saved straight to the database, and the tests check their order, their
 * removal from a row menu, and a long press after a cancelled menu.
 */
package com.ralbelor.v2.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.ralbelor.R;
import com.ralbelor.TestServer;
import com.ralbelor.activity.LoginActivity;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Favorite;

import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Settings: edit the profile, change the password (then signed out); favourites. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Writes into the EditText inside the TextInputLayout with the given id; any other view type
     * there fails the cast.
     */
    private static void type(Activity a, int til, String text) {
        ((TextInputLayout) a.findViewById(til)).getEditText().setText(text);
    }

    @Test
    public void editsProfileThenChangesPasswordAndSignsOut() {
        TestServer.signIn("member", "member-pass");
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        TestServer.waitFor(() -> edit.findViewById(R.id.vwContent).getVisibility() == View.VISIBLE);
        type(edit, R.id.tilPhone, "5550999");
        edit.findViewById(R.id.btnSave).performClick();
        TestServer.waitFor(() -> { // the screen closes half a second after the server's answer
            // Each poll moves the paused main looper's clock 100 ms, so the half-second delayed
            // close runs after about five polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return edit.isFinishing();
        });
        // A fresh instance loads the profile again, so the expected phone shows the value was
        // saved rather than left in the first screen's field.
        EditProfileActivity again = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        TestServer.waitFor(() -> "5550999".equals(((TextInputLayout) again.findViewById(R.id.tilPhone)).getEditText().getText().toString()));

        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(change, R.id.tilCurrentPassword, "member-pass");
        type(change, R.id.tilNewPassword, "member-new");
        type(change, R.id.tilConfirmNewPassword, "member-new");
        change.findViewById(R.id.btnSave).performClick();
        // The password change answers with an alert dialog; its positive button leads on to the
        // sign-out.
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before the next started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());
        assertFalse(UserInfo.isUserLoggedIn());
    }

    /**
     * getChildAt counts the RecyclerView's laid-out children, so row 0 is the header and
     * favourites start at 1.
     */
    private static String title(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tvTitle)).getText().toString();
    }

    /** Signs the nurse in with 101 and 104 as favourites; no screen of the app marks one: stored as it would be. */
    private static int signInWithTwoFavourites() {
        TestServer.signIn("nurse", "nurse-pass"); // the member's password may have been changed above
        int user = UserInfo.getUserLoggedIn().userId;
        for (int procedure : new int[]{101, 104}) {
            Favorite f = new Favorite();
            f.procedureId = procedure;
            f.userId = user;
            // updatedAt is the procedure id in seconds: 101 gives 101 000 ms and 104 gives 104 000
            // ms, so 104 is the newer and is listed first.
            f.updatedAt = new Date(procedure * 1000L);
            f.save();
        }
        return user;
    }

    @Test
    public void removingFromALongPressOnTheListAfterACancelledMenuKeepsThatRowsFavourite() {
        int user = signInWithTwoFavourites();
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        RecyclerView list = favorites.findViewById(R.id.rcvItems);
        TestServer.waitFor(() -> list.getChildCount() == 3);
        list.getChildAt(1).findViewById(R.id.tvMenu).performClick(); // "Food/Activity"
        // Item 1 of the row menu is Cancel, so the dialog closes without removing anything.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Cancel
        // The long press goes to the RecyclerView itself, not to a row; the remove chosen after it
        // must leave 104 stored.
        list.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Remove from favorites
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(Favorite.getFavorite(user, 104));
    }

    @Test
    public void favouritesListsTheUsersAndRemovesOne() {
        int user = signInWithTwoFavourites();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The click only records the intent for FavoritesActivity, which is built from it below.
        settings.findViewById(R.id.grpFavorite).performClick();
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        RecyclerView list = favorites.findViewById(R.id.rcvItems);
        TestServer.waitFor(() -> list.getChildCount() == 3); // header, then the newest first
        assertEquals("Food/Activity", title(list, 1));
        assertEquals("Clinic visit", title(list, 2));

        // Row 1 is the newest favourite, 104, so removing it leaves "Clinic visit" as the only row
        // after the header.
        list.getChildAt(1).findViewById(R.id.tvMenu).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Remove from favorites
        TestServer.waitFor(() -> list.getChildCount() == 2 && "Clinic visit".equals(title(list, 1)));
        assertNull(Favorite.getFavorite(user, 104));
    }
}

/*
 * Starts the app in Robolectric against the test server, follows the activity that the launcher
 * starts, and builds that screen from the same intent. It then walks the view tree and prints each
 * shown text, or the hint when the text is empty. Finally it draws the decor view into a bitmap
 * and writes it as a PNG, asserting only that the file is not empty.
 */
package com.ralbelor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralbelor.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start example: the server stand-in, the launcher, the first screen it opens. Prints that
 * screen's visible texts and saves a picture of it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartExampleTest {

    @Test
    public void startsAndShowsTheFirstScreen() throws Exception {
        // The customer id must point at the server before the launcher runs, so that the first
        // screen talks to it.
        System.out.println("Server stand-in: " + TestServer.useIn(RuntimeEnvironment.getApplication()).url());
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This relies on MainActivity having started another activity during setup.
        Intent next = shadowOf(main).getNextStartedActivity();
        // Resolves the started component's class so the same intent, with its extras, can build
        // that screen.
        Class<? extends Activity> first = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(first, next).setup().get();
        TestServer.waitFor(() -> true);

        System.out.println("First screen: " + first.getSimpleName());
        View decor = screen.getWindow().getDecorView();
        printTexts(decor);

        // The decor must already be laid out, because Bitmap.createBitmap throws when the width or
        // height is zero.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
        assertTrue(png.length() > 0);
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped entirely.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // Empty fields print their hint instead, so input fields still show up in the listing.
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) {
                System.out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

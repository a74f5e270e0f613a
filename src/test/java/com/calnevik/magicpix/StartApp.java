/*
 * Starts the app the way the tests do, builds whichever activity the launcher's intent names and
 * makes it visible. It then feeds one preview frame and draws the window into a landscape bitmap
 * that is saved as a PNG. The printControls walk lists every shown leaf control with an id that is
 * clickable or shows text.
 */
package com.calnevik.magicpix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start command (see README): starts the app from LauncherActivity under Robolectric, on the
 * device of TestDevice, follows it to the screen it opens, writes a screenshot of that screen to
 * target/start-screen.png and prints its visible controls. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestDevice.class, qualifiers = "w1280dp-h720dp-land")
public class StartApp {

    @Test
    public void start() throws Exception {
        TestDevice.setUp();
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The class to build is read from the intent, so the run follows whatever screen the
        // launcher opens.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().visible().get();
        // A grey frame gives the preview callback input before the screen is drawn.
        TestDevice.feedFrame(160);
        ShadowLooper.idleMainLooper();
        View root = screen.getWindow().getDecorView();
        // Measuring and laying out at exactly 1280 by 720, the size the qualifier sets, gives
        // every view a size, so draw fills the whole bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        Bitmap shot = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + screen.getClass().getName() + " (screenshot: target/start-screen.png)");
        printControls(root, screen);
    }

    private static void printControls(View view, Activity screen) {
        // A view that is not shown ends the walk for its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printControls(((ViewGroup) view).getChildAt(i), screen);
            }
        } else if (view.getId() != View.NO_ID && (view.isClickable() || view instanceof TextView)) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println("  " + screen.getResources().getResourceEntryName(view.getId())
                    + " (" + view.getClass().getSimpleName() + ")" + text);
        }
    }
}

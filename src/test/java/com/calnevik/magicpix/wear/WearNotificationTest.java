/*
 * Checks the watch notification that the phone posts for its camera screen. openPhone starts the
 * app the way the launcher does, deliver lets the background work settle, and watchNotification
 * and watchIntent read back the posted notification and the intent its watch page opens. The
 * static phone and these helpers are shared with WearRemoteTest, whose tests build on them.
 */
package com.calnevik.magicpix.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.HandlerThread;

import com.calnevik.magicpix.LauncherActivity;
import com.calnevik.magicpix.R;
import com.calnevik.magicpix.TestDevice;
import com.calnevik.magicpix.WearActivity;
import com.calnevik.magicpix.common.android.camera.CalnevikActivity;
import com.calnevik.magicpix.global.GlobalContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The phone's watch notification, carried to the watch's listener service by the data-layer
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestDevice.class)
public class WearNotificationTest {

    static CalnevikActivity phone;

    @Before
    public void setUp() {
        TestDevice.setUp();
    }

    @After
    public void quitPhone() {
        if (GlobalContext.getContext() != null) {
            phone.onBackPressed();
        }
    }

    /** Starts the app from the launcher, as the program does, up to the camera screen. */
    static CalnevikActivity openPhone() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The camera screen is built from the intent the launcher asked to start, so it gets the
        // program's own component and extras, not a hand-made intent.
        phone = Robolectric.buildActivity(CalnevikActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        deliver();
        return phone;
    }

    /**
     * Runs the AsyncTasks started so far (the picture for the watch is resized in one), the data
     * layer's thread and the main thread until all have nothing left to do.
     */
    static void deliver() {
        // Three rounds, because work finished on one queue can post more to another. For example,
        // a resized picture is handed to the data layer, which then posts to the main thread.
        for (int i = 0; i < 3; i++) {
            CountDownLatch tasksDone = new CountDownLatch(1);
            // SERIAL_EXECUTOR runs its tasks one at a time in order, so once this no-op marker
            // runs, every AsyncTask queued before it has finished.
            AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
            try {
                assertTrue(tasksDone.await(10, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // The data layer's HandlerThread is found by its name among all live threads. If
                // that name changes, its messages are never run and nothing crosses to the other
                // side.
                if (thread.getName().equals("wearable-data-layer")) {
                    shadowOf(((HandlerThread) thread).getLooper()).idle();
                }
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Returns null when nothing is posted under id 100. The tests use this to check that quitting,
     * or turning wear off, leaves no notification.
     */
    static Notification watchNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(100);
    }

    /** The intent that the notification's full-screen page opens on the watch. */
    static Intent watchIntent() {
        // The first wearable page holds the full-screen display intent. get(0) throws if the
        // notification has no pages.
        Notification page = new Notification.WearableExtender(watchNotification()).getPages().get(0);
        return shadowOf(new Notification.WearableExtender(page).getDisplayIntent()).getSavedIntent();
    }

    @Test
    public void cameraScreenAndEachPictureNotifyTheWatchAndQuittingDismisses() {
        openPhone();
        Notification notification = watchNotification();
        assertEquals(phone.getString(R.string.notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(phone.getString(R.string.notification_text), notification.extras.getString(Notification.EXTRA_TEXT));
        Intent intent = watchIntent();
        assertEquals(WearActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("image", intent.getStringExtra("device.capture.mode"));
        assertEquals("auto", intent.getStringExtra("device.flash.mode"));
        assertFalse(intent.getBooleanExtra("device.ffc.status", true));
        assertNull(intent.getParcelableExtra("latest.image.taken"));
        // The tutorial toast is shown with the first notification and recorded in the preferences.
        // The toast count is kept so that a later picture can be shown not to repeat it.
        assertTrue(ShadowToast.showedToast(phone.getString(R.string.wear_tutorial_text)));
        int toasts = ShadowToast.shownToastCount();
        assertTrue(GlobalContext.get(GlobalContext.PREFS).isWearTutorialShown());

        // The centre pixel asserted below, 0xffc8c8c8, is opaque with each colour channel 0xc8,
        // which is 200, the level fed here.
        TestDevice.feedFrame(200);
        phone.findViewById(R.id.shutter_button).performClick();
        // The watch's copy of the picture is made in an AsyncTask, so it is only in the
        // notification after deliver.
        deliver();
        assertNotNull(watchNotification().getLargeIcon());
        Bitmap picture = watchIntent().getParcelableExtra("latest.image.taken");
        assertEquals(320, picture.getWidth());
        assertEquals(0xffc8c8c8, picture.getPixel(160, 120));
        assertEquals(toasts, ShadowToast.shownToastCount());

        // Quitting the camera screen removes the notification once the messages have been
        // delivered.
        phone.onBackPressed();
        deliver();
        assertNull(watchNotification());
    }
}

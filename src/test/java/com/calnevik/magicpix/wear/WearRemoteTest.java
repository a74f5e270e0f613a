/*
 * Drives the phone's camera screen from the watch remote. Each test opens the phone with
 * openPhone, then builds WearActivity on a watch configuration with an intent like the one the
 * notification carries. It presses the remote's views and calls deliver so the messages reach the
 * phone before asserting on preferences, camera, toasts or notification. tap and pick press a view
 * or a popup row and then deliver; icon and pictureGrey read what the watch shows and what the
 * phone last sent.
 */
package com.calnevik.magicpix.wear;

import static com.calnevik.magicpix.wear.WearNotificationTest.deliver;
import static com.calnevik.magicpix.wear.WearNotificationTest.openPhone;
import static com.calnevik.magicpix.wear.WearNotificationTest.watchIntent;
import static com.calnevik.magicpix.wear.WearNotificationTest.watchNotification;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnevik.common.com.calnevik.common.camera.mode.CaptureMode;
import com.calnevik.common.com.calnevik.common.camera.mode.FlashMode;
import com.calnevik.magicpix.R;
import com.calnevik.magicpix.TestDevice;
import com.calnevik.magicpix.WearActivity;
import com.calnevik.magicpix.common.android.camera.CalnevikActivity;
import com.calnevik.magicpix.global.GlobalContext;
import com.calnevik.magicpix.global.TypedKey;
import com.calnevik.magicpix.prefs.Preference;
import com.google.android.gms.common.api.GoogleApiClient;
import com.calnevik.magicpix.topics.TopicEvents;
import com.calnevik.magicpix.topics.TopicListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The watch remote (WearActivity on a watch configuration) driving the phone's camera screen, its
 * messages carried to the phone's listener service by the data-layer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestDevice.class)
public class WearRemoteTest {

    private WearActivity watch;

    @Before
    public void setUp() {
        TestDevice.setUp();
    }

    @After
    public void quitPhone() {
        if (GlobalContext.getContext() != null) {
            WearNotificationTest.phone.onBackPressed();
        }
    }

    /** Opens the remote as the watch's notification does, on a watch configuration. */
    private void openWatch(Intent intent) {
        // Adds the watch qualifier so WearActivity inflates its watch resources. Every test opens
        // the phone before this, so the phone's screen was built without it.
        RuntimeEnvironment.setQualifiers("+watch");
        watch = Robolectric.buildActivity(WearActivity.class, intent).setup().get();
    }

    private void tap(int id) {
        watch.findViewById(id).performClick();
        deliver();
    }

    /** Opens the popup of the button and picks the row. */
    private void pick(int id, int row) {
        watch.findViewById(id).performClick();
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.list_popup);
        // Rows are zero-based, and row is passed as both position and id. In these tests, flash
        // row 1 is on, 2 is off and 3 is torch, and capture row 1 is video.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        deliver();
    }

    private int icon(int id) {
        // The resource id the button's drawable was created from, so the shown icon can be
        // compared with an R.drawable id.
        return shadowOf(((ImageView) watch.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static Preference prefs() {
        return GlobalContext.get(GlobalContext.PREFS);
    }

    private static int pictureGrey() {
        Bitmap picture = watchIntent().getParcelableExtra("latest.image.taken");
        // Keeps the lowest byte, the blue channel. On a grey picture this equals the level given
        // to feedFrame, for example 50 after feedFrame(50).
        return picture.getPixel(0, 0) & 0xff;
    }

    @Test
    public void watchRemoteDrivesThePhoneCameraScreen() {
        openPhone();
        // These extras use the same keys as the notification's intent, so flash on, image mode and
        // the back camera should show as the three icons.
        openWatch(new Intent(RuntimeEnvironment.getApplication(), WearActivity.class)
                .putExtra("device.flash.mode", "on").putExtra("device.capture.mode", "image")
                .putExtra("device.ffc.status", false));
        assertNotNull(watch.findViewById(R.id.watch_view_stub));
        assertEquals(R.drawable.flash_on, icon(R.id.flash_mode_button));
        assertEquals(R.drawable.capture_mode_image, icon(R.id.capture_mode_button));
        assertEquals(R.drawable.camera_icon_back, icon(R.id.switch_camera));

        TestDevice.feedFrame(50);
        tap(R.id.shutter_button);
        assertEquals(50, pictureGrey());

        // The new frame is fed before the countdown, so the delayed picture is expected with grey
        // 150 rather than the first shot's 50.
        TestDevice.feedFrame(150);
        TextView timer = watch.findViewById(R.id.timer_view);
        timer.performClick();
        // One second into the countdown the timer reads 4, and the phone still holds the 50 from
        // the first shot.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("4", timer.getText().toString());
        assertEquals(50, pictureGrey());
        // Five more seconds end the countdown; deliver then carries the new picture.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        deliver();
        assertEquals(150, pictureGrey());

        pick(R.id.flash_mode_button, 2);
        assertEquals(R.drawable.flash_off, icon(R.id.flash_mode_button));
        assertEquals(FlashMode.FLASH_OFF, prefs().getCameraSettings().getFlashMode());
        pick(R.id.capture_mode_button, 1);
        assertEquals(CaptureMode.VIDEO, prefs().getCameraSettings().getCaptureMode());
        // Kept to check, by identity, that switching opens a new camera object and does not only
        // change a preference.
        Object backCamera = TestDevice.camera();
        tap(R.id.switch_camera);
        assertEquals(R.drawable.camera_icon_front, icon(R.id.switch_camera));
        assertTrue(prefs().getCameraSettings().isFFCEnabled());
        assertTrue(TestDevice.camera() != backCamera);
    }

    @Test
    public void busyPhoneRefusesAllButShutterAndTakesOnlyAvailableFlashModes() {
        openPhone();
        // With the picture review on, the phone stays busy after the first shutter press until the
        // shutter is pressed again.
        prefs().saveImageReviewStatus(true);
        openWatch(new Intent(RuntimeEnvironment.getApplication(), WearActivity.class));
        // The picture's review keeps the phone busy: the flash is refused, the shutter still acts
        // (it closes the review), then torch (a video flash) is not available in image mode.
        tap(R.id.shutter_button);
        assertFalse(ShadowToast.showedToast(watch.getString(R.string.wear_no_access)));
        pick(R.id.flash_mode_button, 2);
        assertEquals(watch.getString(R.string.wear_no_access), ShadowToast.getTextOfLatestToast());
        assertEquals(FlashMode.FLASH_AUTO, prefs().getCameraSettings().getFlashMode());
        tap(R.id.shutter_button);
        // Row 3 (torch) leaves the flash at auto, while row 1 (on) is then saved.
        pick(R.id.flash_mode_button, 3);
        assertEquals(FlashMode.FLASH_AUTO, prefs().getCameraSettings().getFlashMode());
        pick(R.id.flash_mode_button, 1);
        assertEquals(FlashMode.FLASH_ON, prefs().getCameraSettings().getFlashMode());
    }

    @Test
    public void listenersThatLeaveOnAPressStillAllGetIt() {
        openPhone();
        // Both listeners append to one list and unsubscribe themselves inside onPublish, while the
        // publish is still running.
        final List<String> got = new ArrayList<String>();
        for (int i = 0; i < 2; i++) {
            GlobalContext.get(GlobalContext.TOPICS).subscribe(TopicEvents.WEAR_BUTTON_PRESS, new TopicListener<String>() {
                @Override
                public void onPublish(TypedKey<String> topic, String msg) {
                    got.add(msg);
                    GlobalContext.get(GlobalContext.TOPICS).unsubscribe(topic, this);
                }
            });
        }
        openWatch(new Intent(RuntimeEnvironment.getApplication(), WearActivity.class));
        tap(R.id.shutter_button);
        // Two entries show that the first listener leaving mid-publish did not make the second
        // miss the press.
        assertEquals(Arrays.asList("shutter.click", "shutter.click"), got);
    }

    @Test
    public void wearOffInSettingsSendsNoNotificationAndIgnoresTheWatch() {
        // Wear is turned off through a new Preference before the phone opens, so the camera screen
        // starts with it off.
        new Preference(RuntimeEnvironment.getApplication()).saveWearStatus(false);
        openPhone();
        assertNull(watchNotification());
        openWatch(new Intent(RuntimeEnvironment.getApplication(), WearActivity.class));
        // Counted so the check below can show that the ignored flash change gave no no-access
        // toast either.
        int toasts = ShadowToast.shownToastCount();
        pick(R.id.flash_mode_button, 2);
        assertEquals(FlashMode.FLASH_AUTO, prefs().getCameraSettings().getFlashMode());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void watchMessageAfterThePhoneAppExitedStartsTheCameraScreen() {
        openPhone();
        // Quitting first means the watch's shutter press arrives with no camera screen open.
        WearNotificationTest.phone.onBackPressed();
        openWatch(new Intent(RuntimeEnvironment.getApplication(), WearActivity.class));
        tap(R.id.shutter_button);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CalnevikActivity.class.getName(), started.getComponent().getClassName());
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from outside an activity
        // context.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void watchShowsThePictureBehindIconsThatHideAndShutterCancelsTheCountdown() {
        openPhone();
        // The bitmap's content does not matter: the background is only checked to hold this same
        // bitmap.
        Bitmap picture = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        openWatch(new Intent(RuntimeEnvironment.getApplication(), WearActivity.class)
                .putExtra("latest.image.taken", picture));
        View shutter = watch.findViewById(R.id.shutter_button);
        ImageView background = watch.findViewById(R.id.bg_layout);
        assertEquals(picture, ((BitmapDrawable) background.getDrawable()).getBitmap());
        // With a picture shown, the icons start hidden. A tap on the background shows them, and 7
        // seconds of idle time hide them again.
        assertEquals(View.INVISIBLE, shutter.getVisibility());
        tap(R.id.bg_layout);
        assertEquals(View.VISIBLE, shutter.getVisibility());
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, shutter.getVisibility());

        // A shutter press during the watch's countdown cancels it; nothing reaches the phone.
        tap(R.id.bg_layout);
        tap(R.id.timer_view);
        tap(R.id.shutter_button);
        assertEquals(watch.getString(R.string.timer_cancelled), ShadowToast.getTextOfLatestToast());
        // Six seconds cover the whole countdown, so a picture would have been sent had the press
        // not cancelled it.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        deliver();
        assertNull(watchIntent().getParcelableExtra("latest.image.taken"));
        assertEquals("", ((TextView) watch.findViewById(R.id.timer_view)).getText().toString());
    }

    @Test
    public void closingTheWatchRemoteDisconnectsItsClient() {
        openPhone();
        RuntimeEnvironment.setQualifiers("+watch");
        // Built without an intent, so the remote opens with no extras. deliver lets its client
        // connect.
        ActivityController<WearActivity> remote = Robolectric.buildActivity(WearActivity.class).setup();
        deliver();
        // Reads WearActivity's private field named client by reflection, so renaming that field
        // breaks this test.
        GoogleApiClient client = ReflectionHelpers.getField(remote.get(), "client");
        assertTrue(client.isConnected());
        // Runs the remote through pause, stop and destroy in lifecycle order, after which its
        // client must be disconnected.
        remote.pause().stop().destroy();
        assertFalse(client.isConnected());
    }
}

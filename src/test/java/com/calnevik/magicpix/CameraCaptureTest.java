/*
 * Robolectric tests that run the camera screen through its launch path and check what taking
 * pictures, autofocus, the timer, geotagging, the media button, the back key and the info labels
 * do. setUp starts the app with start(), which builds the launcher, follows the intent it starts,
 * and brings the camera screen to visible with one preview frame fed. Each test then taps views by
 * id, idles the main looper so posted work runs, and checks saved files, camera parameters,
 * preferences, dialogs, toasts, log lines and started intents. Preferences are read through the
 * Preference object the app keeps in GlobalContext, so changes made here are the ones the screen
 * sees.
 */
package com.calnevik.magicpix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.media.AudioManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnevik.magicpix.camera.mode.GalleryMode;
import com.calnevik.magicpix.common.android.camera.CalnevikActivity;
import com.calnevik.magicpix.gallery.MediaViewScreenActivity;
import com.calnevik.magicpix.global.GlobalContext;
import com.calnevik.magicpix.prefs.Preference;
import com.calnevik.magicpix.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * TestDevice is installed as a Robolectric shadow for every test here; tests also drive it through
 * its static members.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestDevice.class)
public class CameraCaptureTest {

    /** Starts the app as the program does and returns the camera screen it opens, with its preview running. */
    static ActivityController<CalnevikActivity> start() {
        // Runs before any activity is built, so the launcher and the screen find the device
        // already prepared.
        TestDevice.setUp();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The screen is started from the intent the launcher sent with startActivityForResult, so
        // it gets the same extras as in the running app.
        Intent next = shadowOf(launcher).getNextStartedActivityForResult().intent;
        // visible() attaches the window; without it isShown() is false for every view and the
        // label checks would fail.
        ActivityController<CalnevikActivity> screen =
                Robolectric.buildActivity(CalnevikActivity.class, next).setup().visible();
        ShadowLooper.idleMainLooper();
        // The 200 fed here is what the shutter test reads back from the saved JPEG's low (blue)
        // byte, within 3.
        TestDevice.feedFrame(200);
        return screen;
    }

    static void tap(CalnevikActivity screen, int id) {
        // The looper is idled after the click so work the handler posts has run before the caller
        // asserts.
        screen.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    static int pictures() {
        String[] names = FileUtils.getPhotoDirectoryFile().list();
        // File.list gives null when the folder does not exist or cannot be read; that counts as no
        // pictures.
        return names == null ? 0 : names.length;
    }

    static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            // A substring match, so the text may sit anywhere in a message logged under that tag.
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private ActivityController<CalnevikActivity> controller;
    private CalnevikActivity screen;
    private Preference prefs;

    @Before
    public void setUp() {
        controller = start();
        screen = controller.get();
        prefs = GlobalContext.get(GlobalContext.PREFS);
    }

    private void knowLocation() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // The provider must be enabled, since only enabled providers are asked for a last known
        // fix.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.5);
        location.setLongitude(11.25);
        // A time of 1400000000123 ms is expected back as gps-timestamp "1400000000": whole
        // seconds, with the 123 ms dropped.
        location.setTime(1400000000123L);
        shadowOf(lm).simulateLocation(location);
    }

    private void yes(boolean yes) {
        // Acts on the newest dialog, so it must follow the tap that opened the one being answered.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(yes ? R.id.yes_button : R.id.no_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void shutterTakesAGeotaggedPictureSavesItAndReviewsIt() throws Exception {
        knowLocation();
        // With review on, a dialog showing the new picture opens after the capture.
        prefs.saveImageReviewStatus(true);
        int before = pictures();

        tap(screen, R.id.shutter_button);

        File[] saved = FileUtils.getPhotoDirectoryFile().listFiles();
        // Exactly one file was added by one tap.
        assertEquals(before + 1, saved.length);
        byte[] jpeg = java.nio.file.Files.readAllBytes(FileUtils.getLatestPic().toPath());
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The JPEG is lossy, hence the tolerance of 3 around the fed value.
        assertEquals(200, picture.getPixel(3, 3) & 0xff, 3);
        Camera.Parameters used = TestDevice.camera().getParameters();
        int[] size = prefs.getCameraSettings().getPictureSize();
        assertEquals(size[0], used.getPictureSize().width);
        assertEquals("48.5", used.get("gps-latitude"));
        assertEquals("1400000000", used.get("gps-timestamp"));
        assertTrue(logged("CAPTURED_IMAGE"));
        ImageView media = (ImageView) screen.findViewById(R.id.media_button);
        assertTrue(media.getDrawable() instanceof BitmapDrawable);
        assertFalse(ShadowToast.showedToast(screen.getString(R.string.error_taking_picture)));
        TextView storage = (TextView) screen.findViewById(R.id.remaining_storage);
        // The free space label ends in a byte unit and is visible after the capture.
        assertTrue(storage.isShown() && storage.getText().toString().endsWith("B"));

        Dialog review = ShadowDialog.getLatestDialog();
        assertTrue(review.isShowing());
        assertNotNull(((ImageView) review.findViewById(R.id.image_view)).getDrawable());
        // A shutter tap while the review is open only closes it; the count below is still one more
        // than before.
        tap(screen, R.id.shutter_button);
        assertFalse(review.isShowing());
        assertEquals(before + 1, pictures());
    }

    /** Picks the given row of the popup list that the last tap opened. */
    static void pick(int position) {
        // The rows live in the newest popup window, so this must follow the tap that opened it.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.list_popup);
        // The row view is built from the adapter, and the position also serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    private void touchPreview(int action) {
        long now = SystemClock.uptimeMillis();
        // A single pointer at (40, 40); a DOWN then an UP here makes one tap on the preview.
        screen.findViewById(R.id.camera_preview).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 40, 40, 0));
    }

    @Test
    public void withSoundOffAFailedPictureGivesBackTheShutterAndTheUsersSound() {
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        // Ringer mode and system volume are set to known values so the test can check that the
        // screen gives back exactly these after a failed and after a good picture.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 3, 0);
        prefs.saveSoundEnabled(false);
        int before = pictures();
        // The next capture fails, which the error toast below confirms.
        TestDevice.failNextPicture = true;
        tap(screen, R.id.shutter_button);
        assertEquals(screen.getString(R.string.error_taking_picture), ShadowToast.getTextOfLatestToast());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));

        // This second picture succeeds, showing the shutter was usable again after the failure.
        tap(screen, R.id.shutter_button);
        assertEquals(before + 1, pictures());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
    }

    @Test
    public void aPressWhileAnAutofocusOrATimerRunsShowsItsToastAndTakesNothing() {
        int before = pictures();
        touchPreview(MotionEvent.ACTION_DOWN);
        touchPreview(MotionEvent.ACTION_UP);
        // The tap on the preview started an autofocus that has not yet reported back.
        assertTrue(shadowOf(TestDevice.camera()).hasRequestedAutoFocus());
        tap(screen, R.id.shutter_button);
        assertEquals(screen.getString(R.string.autfocus_in_progress_msg), ShadowToast.getTextOfLatestToast());

        // Completing the autofocus with success ends it, so the next refusal comes from the timer
        // alone.
        shadowOf(TestDevice.camera()).invokeAutoFocusCallback(true, TestDevice.camera());
        tap(screen, R.id.timer_view);
        pick(2);
        tap(screen, R.id.shutter_button);
        assertEquals(screen.getString(R.string.timer_in_progress_msg), ShadowToast.getTextOfLatestToast());
        // Neither refused press saved a picture.
        assertEquals(before, pictures());
    }

    @Test
    public void leavingTheScreenDuringAnAutofocusEndsIt() {
        int before = pictures();
        touchPreview(MotionEvent.ACTION_DOWN);
        touchPreview(MotionEvent.ACTION_UP);
        // The autofocus is never completed; the screen leaves and comes back while it is still
        // pending.
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        tap(screen, R.id.shutter_button);
        // The shutter works again, which shows leaving ended the pending autofocus.
        assertEquals(before + 1, pictures());
    }

    @Test
    public void aPictureWithGeotagOffCarriesNoGpsData() {
        knowLocation();
        tap(screen, R.id.shutter_button);
        assertEquals("48.5", TestDevice.camera().getParameters().get("gps-latitude"));
        // Same fix as before; only the status changed.
        prefs.saveGeoTaggingStatus(false);
        tap(screen, R.id.shutter_button);
        assertNull(TestDevice.camera().getParameters().get("gps-latitude"));
    }

    @Test
    public void geotagButtonAsksSavesTheStatusAndPromptsForGpsWithoutALocation() {
        assertTrue(prefs.getGeoTaggingStatus());
        tap(screen, R.id.geo_tag);
        yes(true);
        assertFalse(prefs.getGeoTaggingStatus());
        assertFalse(screen.findViewById(R.id.geo_tag).isSelected());

        tap(screen, R.id.geo_tag);
        yes(true);
        assertTrue(prefs.getGeoTaggingStatus());
        // Turning geotagging on with no location known asks to turn on GPS, and yes opens the
        // location settings.
        assertEquals(screen.getString(R.string.turn_on_gps),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
        yes(true);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

        // A picture taken with geotagging on but no location has no GPS data; answering no turns geotagging off.
        tap(screen, R.id.shutter_button);
        assertNull(TestDevice.camera().getParameters().get("gps-latitude"));
        // Answers the dialog the picture without a location opened.
        yes(false);
        assertFalse(prefs.getGeoTaggingStatus());
        assertFalse(screen.findViewById(R.id.geo_tag).isSelected());
    }

    @Test
    public void mediaButtonOpensTheAlbumOfTheNewestPicture() {
        prefs.saveGeoTaggingStatus(false);
        tap(screen, R.id.shutter_button);
        tap(screen, R.id.media_button);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaViewScreenActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(FileUtils.getLatestPic().getParent(), intent.getStringExtra("album.path"));
        // The album is the folder of the newest picture, which is the photo folder itself.
        assertEquals(FileUtils.getPhotoDirectoryFile().getPath(), intent.getStringExtra("album.path"));
    }

    @Test
    public void mediaButtonOpensTheNewestFileInThePhonesGalleryWhenChosen() {
        prefs.saveGeoTaggingStatus(false);
        prefs.saveDefaultGallery(GalleryMode.PHONE_GALLERY);
        tap(screen, R.id.shutter_button);
        tap(screen, R.id.media_button);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The newest picture is handed to whatever app handles an image view intent.
        assertEquals(Uri.fromFile(FileUtils.getLatestPic()), intent.getData());
        assertEquals("image/*", intent.getType());
    }

    @Test
    public void backCancelsTheTimerThenTheBurstThenQuits() {
        tap(screen, R.id.timer_view);
        // The third timer row is expected to start a timer, which the first back press cancels.
        pick(2);
        tap(screen, R.id.continuous_picture_mode_button);
        // A burst is set up as well, so back has two things to cancel before it quits.
        pick(0);
        screen.onBackPressed();
        assertEquals(screen.getString(R.string.timer_cancelled), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertEquals(screen.getString(R.string.cont_pic_mode_cancelled), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // Finishing the screen also clears the global context.
        assertNull(GlobalContext.getContext());
    }

    @Test
    public void aScreenFinishedAfterItWasLeftClosesCleanly() {
        // The screen is already stopped when it finishes, then it is destroyed without a resume.
        controller.pause().stop();
        screen.finish();
        controller.destroy();
        assertTrue(screen.isDestroyed());
    }

    @Test
    public void batteryStorageAndFocalLengthLabelsFollowTheirPreferenceAndTheScreenMode() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57);
        // A sticky broadcast is kept, so a screen created later still receives the level 57.
        screen.sendStickyBroadcast(battery);
        ShadowLooper.idleMainLooper();
        TextView level = (TextView) screen.findViewById(R.id.battery_level);
        TextView storage = (TextView) screen.findViewById(R.id.remaining_storage);
        TextView focal = (TextView) screen.findViewById(R.id.focal_length);
        assertEquals("57%", level.getText().toString());
        // F4.2 is the focal value the screen shows for the test camera.
        assertEquals("F4.2", focal.getText().toString());
        assertTrue(level.isShown() && storage.isShown() && focal.isShown());

        tap(screen, R.id.screen_mode_selector);
        // One tap on the screen mode selector hides all three labels, and the next tap shows them
        // again.
        assertFalse(level.isShown() || storage.isShown() || focal.isShown());
        tap(screen, R.id.screen_mode_selector);
        assertTrue(level.isShown() && storage.isShown() && focal.isShown());

        // Turning the device makes a new screen, which reads the battery level again.
        Configuration turned = new Configuration(screen.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange recreates the activity and returns the new one; old view references
        // belong to the destroyed screen, so the views are looked up again.
        screen = controller.configurationChange(turned).get();
        ShadowLooper.idleMainLooper();
        assertEquals("57%", ((TextView) screen.findViewById(R.id.battery_level)).getText().toString());
        level = (TextView) screen.findViewById(R.id.battery_level);
        storage = (TextView) screen.findViewById(R.id.remaining_storage);
        focal = (TextView) screen.findViewById(R.id.focal_length);

        prefs.saveBatteryInfoViewStatus(false);
        prefs.saveFreeMemoryViewStatus(false);
        prefs.saveFocalLengthViewStatus(false);
        // Two taps redraw the labels from their preferences; with all three preferences off none
        // returns.
        tap(screen, R.id.screen_mode_selector);
        tap(screen, R.id.screen_mode_selector);
        assertFalse(level.isShown() || storage.isShown() || focal.isShown());
    }
}

/*
 * Drives the camera screen in Robolectric through its on-screen controls, tapping as a user would,
 * and checks what each tap leaves in the saved preferences, the camera parameters, the button
 * icons, the toasts and the timed work on the paused main looper. The back camera reports a fixed
 * set of parameters through the Phone shadow. setUp resets the shot count, lets the launcher ask
 * for the camera screen, and then starts that screen with the intent the launcher asked for.
 * Popups are driven through pick and rows, which read the latest popup window. Timers, bursts and
 * label hiding run by advancing the main looper, and pinch builds a two-finger gesture from
 * synthetic motion events.
 */
package com.calnevik.magicpix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.ExifInterface;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import com.calnevik.magicpix.camera.CameraFeatures;
import com.calnevik.magicpix.camera.HistogramCameraView;
import com.calnevik.magicpix.camera.controller.CameraScreenModeController.ScreenMode;
import com.calnevik.magicpix.utils.FileUtils;
import com.calnevik.magicpix.widget.AutoFocusRect;
import com.calnevik.magicpix.widget.GridLines;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import java.util.concurrent.TimeUnit;
import static org.junit.Assert.assertNotNull;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.calnevik.common.com.calnevik.common.camera.mode.CaptureMode;
import com.calnevik.common.com.calnevik.common.camera.mode.FlashMode;
import com.calnevik.magicpix.camera.mode.SceneMode;
import com.calnevik.magicpix.common.android.camera.CalnevikActivity;
import com.calnevik.magicpix.global.GlobalContext;
import com.calnevik.magicpix.prefs.Preference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The controls on the camera preview, tapped as a user would, on a phone whose back camera reports
 * flash, scene, focus, white-balance, effect, zoom and exposure values and whose front camera has no
 * flash.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraControlsTest.Phone.class, qualifiers = "land")
public class CameraControlsTest {

    /** The test device with the camera parameters a phone reports. */
    @Implements(Camera.class)
    public static class Phone extends TestDevice {
        /**
         * Counts takePicture calls. The field is static, so setUp zeroes it; otherwise counts
         * would carry over from earlier tests.
         */
        static int shots;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            shots++;
            // Counts first, then delegates, so the inherited picture behaviour still runs for
            // every counted shot.
            super.takePicture(shutter, raw, jpeg);
        }

        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            Camera.Parameters p = super.getParameters();
            // Fills the defaults only when scene-mode-values is absent, so parameters that already
            // carry it are returned untouched, including any values changed since.
            if (p.get("scene-mode-values") == null) {
                // These lists give three scenes, two focus modes, two white balances and two
                // effects; hdr must be listed for the HDR button to show.
                p.set("scene-mode-values", "auto,hdr,night");
                p.set("scene-mode", "auto");
                p.set("focus-mode-values", "auto,continuous-picture");
                p.set("focus-mode", "auto");
                p.set("whitebalance-values", "auto,daylight");
                p.set("whitebalance", "auto");
                p.set("effect-values", "none,mono");
                p.set("effect", "none");
                p.set("zoom-supported", "true");
                // max-zoom 3 indexes the four zoom ratios, which are in hundredths: index 1 is
                // 150, or 1.5x.
                p.set("max-zoom", "3");
                p.set("zoom-ratios", "100,150,200,300");
                p.set("zoom", "0");
                // Compensation runs from -2 to 2 in steps of 1, so one plus tap in the exposure
                // dialog moves 0 to 1.
                p.set("min-exposure-compensation", "-2");
                p.set("max-exposure-compensation", "2");
                p.set("exposure-compensation", "0");
                p.set("exposure-compensation-step", "1");
                p.set("focal-length", "4.2");
            }
            return p;
        }
    }

    /**
     * The camera screen under test, built afresh by setUp for each test.
     */
    private CalnevikActivity screen;

    @Before
    public void setUp() {
        // Runs before either activity is built, so both start against the state the test device
        // sets up.
        TestDevice.setUp();
        Phone.shots = 0;
        // Setting up the launcher makes it call startActivityForResult for the camera screen; the
        // shadow hands back that intent, which starts the real screen, and visible() attaches its
        // window so clicks and visibility checks work.
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivityForResult().intent;
        screen = Robolectric.buildActivity(CalnevikActivity.class, next).setup().visible().get();
        // Runs the work the screen posted while starting, so each test begins with the controls
        // settled.
        ShadowLooper.idleMainLooper();
    }

    private Preference prefs() {
        // Fetched from the global registry on each call, so a rebinding made during a test is
        // picked up.
        return GlobalContext.get(GlobalContext.PREFS);
    }

    private <T extends View> T view(int id) {
        return screen.findViewById(id);
    }

    private Camera.Parameters camera() {
        // Parameters as the device reports them through Phone.getParameters, as opposed to
        // features(), the object held by the screen's CameraFeatures.
        return TestDevice.camera().getParameters();
    }

    /** The camera's parameters as the screen holds them. */
    private static Camera.Parameters features() {
        // Tests edit this object to change what the screen decides to offer, as the HDR and flash
        // tests do.
        return GlobalContext.<CameraFeatures>get(GlobalContext.CAMERA_FEATURES).getParams();
    }

    private static int icon(View view) {
        // The resource id the ImageView's drawable was created from, so icons are compared by
        // resource rather than by pixels.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /** Picks a row of the popup the last tap opened. */
    private void pick(int position) {
        // Reads the most recent popup, so it must follow the tap that opened that popup.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = popup.getContentView().findViewById(R.id.list_popup);
        // Measuring and laying out by hand creates the row views, so getChildAt finds a row to
        // click; a height of 1000 leaves room for row 4, the highest row any test picks.
        list.measure(0, 0);
        list.layout(0, 0, 100, 1000);
        // The position is passed as both the row position and the id.
        list.performItemClick(list.getChildAt(position), position, position);
        // Lets the screen's posted reaction to the pick run before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    private int rows() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Counts adapter entries rather than laid-out children, so it works without the layout
        // pass that pick does.
        return ((ListView) popup.getContentView().findViewById(R.id.list_popup)).getAdapter().getCount();
    }

    @Test
    public void flashPopupSavesThePickAndSetsTheCameraAndTheIconAndLaterControlsKeepIt() {
        view(R.id.flash_mode_button).performClick();
        assertEquals(3, rows()); // auto, on, off
        // Row 1 of auto, on, off is on.
        pick(1);
        assertEquals(FlashMode.FLASH_ON, prefs().getCameraSettings().getFlashMode());
        assertEquals("on", camera().getFlashMode());
        assertEquals(R.drawable.flash_on_preview_screen, icon(view(R.id.flash_mode_button)));
        // A control that sets the camera later keeps the pick.
        view(R.id.hdr_mode).performClick();
        assertEquals("on", camera().getFlashMode());
    }

    @Test
    public void captureModePopupSavesTheModeAndUpdatesTheButtons() {
        view(R.id.capture_mode_button).performClick();
        // Row 1 of the capture popup is video. Once video is saved, the flash popup shrinks to the
        // single off row, following the FlashMode rule checked in CameraModeRulesTest.
        pick(1);
        assertEquals(CaptureMode.VIDEO, prefs().getCameraSettings().getCaptureMode());
        assertEquals(R.drawable.capture_mode_video_preview_screen, icon(view(R.id.capture_mode_button)));
        view(R.id.flash_mode_button).performClick();
        assertEquals(1, rows()); // the video offers only off among auto/on/off
    }

    @Test
    public void hdrButtonTogglesTheHdrSceneAndShowsOnlyWhenTheCameraListsHdr() {
        View hdr = view(R.id.hdr_mode);
        // Visible at the start because Phone lists hdr among the scenes.
        assertEquals(View.VISIBLE, hdr.getVisibility());
        hdr.performClick();
        assertEquals(SceneMode.HDR, prefs().getCameraSettings().getSceneMode());
        assertEquals("hdr", camera().getSceneMode());
        assertEquals(R.drawable.hdr_mode_selected, icon(hdr));
        hdr.performClick();
        // A second tap turns HDR off again and restores the auto scene and the plain icon.
        assertEquals("auto", camera().getSceneMode());
        assertEquals(R.drawable.hdr_mode, icon(hdr));
        // Editing the screen's own parameters and then calling showAvailableCameraFeatures
        // rechecks the list; without hdr the button becomes INVISIBLE, keeping its space, rather
        // than GONE.
        features().set("scene-mode-values", "auto,night");
        screen.showAvailableCameraFeatures();
        assertEquals(View.INVISIBLE, hdr.getVisibility());
    }

    @Test
    public void flashPopupRefusesWithoutFlashModesAndBeforeTheCameraIsReady() {
        // With no flash-mode-values the flash tap only shows the no-flash toast; binding
        // CAMERA_FEATURES to null then gives the camera-not-ready toast instead.
        features().remove("flash-mode-values");
        view(R.id.flash_mode_button).performClick();
        assertEquals(screen.getString(R.string.no_flash_mode_available), ShadowToast.getTextOfLatestToast());
        GlobalContext.bind(GlobalContext.CAMERA_FEATURES, null);
        view(R.id.flash_mode_button).performClick();
        assertEquals(screen.getString(R.string.camera_not_ready), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraModePopupAppliesASupportedSceneToTheCamera() {
        view(R.id.camera_mode_button).performClick();
        // Row 0 opens a second popup that lists the scenes, and pick(2) then chooses night.
        pick(0); // scene
        assertEquals(3, rows()); // auto, hdr, night
        pick(2);
        assertEquals(SceneMode.NIGHT, prefs().getCameraSettings().getSceneMode());
        assertEquals("night", camera().getSceneMode());
    }

    @Test
    public void switchCameraOpensTheOtherCameraAndPausesABurst() {
        // Kept so the test can check that the switch opens a different Camera object.
        Camera back = TestDevice.camera();
        view(R.id.continuous_picture_mode_button).performClick();
        // Arms a burst before the switch so the test can see it paused rather than dropped: the
        // button still reads 3 afterwards.
        pick(4); // 3 pictures
        view(R.id.switch_camera).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs().getCameraSettings().isFFCEnabled());
        assertNotSame(back, TestDevice.camera());
        // The switch opens camera id 1, which the saved settings now mark as front-facing.
        assertEquals(1, Phone.getLastOpenedCameraId());
        assertTrue(shadowOf(TestDevice.camera()).isPreviewing());
        assertEquals(R.drawable.camera_icon_front_preview_screen, icon(view(R.id.switch_camera)));
        assertEquals(screen.getString(R.string.cont_pic_mode_paused), ShadowToast.getTextOfLatestToast());
        assertEquals("3", ((TextView) view(R.id.continuous_picture_mode_button)).getText().toString());
    }

    @Test
    public void virtualFlashLightsTheScreenOnTheFrontCameraUntilTheCameraSwitches() {
        // The front camera has no flash, so the flash button turns into the virtual flash toggle.
        view(R.id.switch_camera).performClick();
        ShadowLooper.idleMainLooper();
        ImageView flash = view(R.id.flash_mode_button);
        assertEquals(R.drawable.virtual_flash_icon, icon(flash));
        flash.performClick();
        assertTrue(flash.isSelected());
        View shutter = view(R.id.shutter_button);
        // A shutter press with virtual flash selected raises the window to full brightness; the 0f
        // delta requires an exact match.
        shutter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL,
                screen.getWindow().getAttributes().screenBrightness, 0f);
        // Switching back deselects the virtual flash and hands brightness back to the system with
        // BRIGHTNESS_OVERRIDE_NONE.
        view(R.id.switch_camera).performClick();
        assertFalse(flash.isSelected());
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE,
                screen.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void screenModeNormalHidesTheProViewsAndIsSaved() {
        // Each tap toggles the saved mode, and the first tap gives NORMAL; normal hides the
        // camera-mode button with GONE but keeps the flash button.
        view(R.id.screen_mode_selector).performClick();
        assertEquals(ScreenMode.NORMAL, prefs().getCameraScreenMode());
        assertEquals(View.GONE, view(R.id.camera_mode_button).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.flash_mode_button).getVisibility());
        view(R.id.screen_mode_selector).performClick();
        assertEquals(ScreenMode.PRO, prefs().getCameraScreenMode());
        assertEquals(View.VISIBLE, view(R.id.camera_mode_button).getVisibility());
    }

    @Test
    public void previewDrawsGridLinesZoomsOnPinchAndFocusesOnTap() {
        GridLines grid = view(R.id.grid_lines);
        assertEquals(View.VISIBLE, grid.getVisibility());
        AutoFocusRect rect = null;
        ViewGroup parent = view(R.id.parent_view);
        // Searches parent_view's children by type rather than by id; if several match, the last
        // one is kept.
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof AutoFocusRect) {
                rect = (AutoFocusRect) parent.getChildAt(i);
            }
        }
        DisplayMetrics dm = screen.getResources().getDisplayMetrics();
        // Before any tap the rectangle is centred: its left edge plus half its layout width equals
        // half the display width, with both sides as int.
        assertEquals(dm.widthPixels / 2, (int) rect.getX() + rect.getLayoutParams().width / 2);
        assertEquals(dm.heightPixels / 2, (int) rect.getY() + rect.getLayoutParams().height / 2);

        View preview = view(R.id.camera_preview);
        // Moving the second finger from 100 to 400 spreads the fingers apart, which must raise the
        // zoom index above 0.
        pinch(preview, 100, 400);
        assertTrue(camera().getZoom() > 0);
        TextView zoom = view(R.id.zoom_value);
        assertEquals(View.VISIBLE, zoom.getVisibility());
        // The label is the ratio at the current index divided by 100 and rounded: index 1 gives
        // 150, then 1.5, and Math.round turns that into 2X.
        assertEquals(Math.round(camera().getZoomRatios().get(camera().getZoom()) / 100f) + "X",
                zoom.getText().toString());

        // A down and an up 10 ms apart at the same point form a tap, which must request autofocus
        // and give the rectangle a background.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 60, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 50, 60, 0));
        assertTrue(shadowOf(TestDevice.camera()).hasRequestedAutoFocus());
        assertNotNull(rect.getBackground());
        // Five seconds pass with no focus callback, and the shutter still refuses: no shot, and
        // the focus-in-progress toast.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        view(R.id.shutter_button).performClick();
        assertEquals(0, Phone.shots);
        assertEquals(screen.getString(R.string.autfocus_in_progress_msg), ShadowToast.getTextOfLatestToast());
        // Reporting success through the autofocus callback frees the shutter, so the next tap
        // takes one picture.
        shadowOf(TestDevice.camera()).invokeAutoFocusCallback(true, TestDevice.camera());
        view(R.id.shutter_button).performClick();
        assertEquals(1, Phone.shots);
    }

    @Test
    public void zoomLabelHidesASecondAfterTheLastZoomStep() {
        View preview = view(R.id.camera_preview);
        TextView zoom = view(R.id.zoom_value);
        // The label hides on a delay restarted by each zoom step: 500 ms after the second pinch it
        // still shows, and 1100 ms after, it is gone.
        pinch(preview, 100, 200);
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        pinch(preview, 200, 400);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, zoom.getVisibility());
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, zoom.getVisibility());
    }

    /**
     * Builds a two-finger gesture on view. Finger 0 stays at x 0 while finger 1 goes down at x
     * from, then moves in ten 20 ms steps to x to, all at y 100, so the gap between the fingers
     * grows or shrinks. No up events are sent.
     */
    private static void pinch(View view, int from, int to) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
        }
        // The first down reports one pointer, so only the first of the two coordinates is read.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, props,
                coords(0, 0), 0, 0, 1, 1, 0, 0, 0, 0));
        // Pointer index 1 is packed into the action with ACTION_POINTER_INDEX_SHIFT, so the event
        // says which pointer went down.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, coords(0, from), 0, 0, 1, 1, 0, 0, 0, 0));
        for (int t = 1; t <= 10; t++) {
            // Integer steps: with from 100 and to 400, step t puts finger 1 at 100 + 30t, reaching
            // 400 at t = 10.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 10 + 20 * t, MotionEvent.ACTION_MOVE, 2, props,
                    coords(0, from + (to - from) * t / 10), 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    /**
     * Makes one PointerCoords per x value, each at y 100 with pressure and size 1.
     */
    private static MotionEvent.PointerCoords[] coords(int... xs) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return coords;
    }

    @Test
    public void timerCountsDownThenTakesThePictureAndBackCancelsIt() {
        TextView timer = view(R.id.timer_view);
        timer.performClick();
        pick(2); // 5 s
        // After one second the label counts down to 4 with no shot taken; five more seconds carry
        // the countdown through to exactly one shot.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("4", timer.getText().toString());
        assertEquals(0, Phone.shots);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(1, Phone.shots);

        timer.performClick();
        pick(0);
        // Back during a countdown cancels it with a toast instead of closing the screen, and 20
        // seconds later the count is still 1.
        screen.onBackPressed();
        assertEquals(screen.getString(R.string.timer_cancelled), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals(1, Phone.shots);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void burstTakesTheCountPickedAndBackCancelsIt() {
        TextView burst = view(R.id.continuous_picture_mode_button);
        burst.performClick();
        pick(4); // 3
        view(R.id.shutter_button).performClick();
        ShadowLooper.idleMainLooper();
        // One shutter tap gives three shots, and afterwards the button text is cleared.
        assertEquals(3, Phone.shots);
        assertEquals("", burst.getText().toString());

        burst.performClick();
        pick(3); // 5
        // Back cancels the armed burst of 5 before the shutter is pressed, so the next tap takes a
        // single picture and the count goes from 3 to 4.
        screen.onBackPressed();
        assertEquals(screen.getString(R.string.cont_pic_mode_cancelled), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        view(R.id.shutter_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(4, Phone.shots);
    }

    @Test
    public void extraFeaturesShowTheHistogramAndSetTheExposure() {
        view(R.id.extra_features).performClick();
        pick(1); // histogram
        assertTrue(prefs().getCameraSettings().isHistogramEnabled());
        // Row 1 turns the histogram on, and a fed frame gives it a width and YUV data.
        TestDevice.feedFrame(200);
        HistogramCameraView histogram = view(R.id.histogram_view);
        assertTrue(histogram.mImageWidth > 0 && histogram.mYUVData != null);
        // After a 16-byte preview frame and a draw, the view is left with an image width of 0.
        shadowOf(TestDevice.camera()).invokePreviewCallback(new byte[16]);
        histogram.draw(new Canvas(Bitmap.createBitmap(256, 100, Bitmap.Config.ARGB_8888)));
        assertEquals(0, histogram.mImageWidth);

        view(R.id.extra_features).performClick();
        pick(0); // exposure
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Row 0 opens the exposure dialog; one plus tap gives Phone's step of 1, and the minimum
        // label shows Phone's -2.
        dialog.findViewById(R.id.exposure_plus).performClick();
        assertEquals(1, camera().getExposureCompensation());
        assertEquals("-2", ((TextView) dialog.findViewById(R.id.min_exposure)).getText().toString());
    }

    @Test
    public void isoAndExposureLabelsComeFromTheNewestPicturesExif() throws Exception {
        // Runs AsyncTask work inline on the calling thread, so the work the shutter starts
        // finishes inside the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        prefs().saveISOInfoViewStatus(true);
        prefs().saveExposureInfoViewStatus(true);
        TestDevice.feedFrame(120);
        view(R.id.shutter_button).performClick();
        // The EXIF of the newest saved picture is rewritten after the shot. The labels show 200
        // and 1/100, the time 0.01 written as a fraction, only once the looper idles, so they are
        // read from the file at that point.
        ExifInterface exif = new ExifInterface(FileUtils.getLatestPic().getPath());
        exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, "200");
        exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.01");
        exif.saveAttributes();
        ShadowLooper.idleMainLooper();
        assertEquals("200", ((TextView) view(R.id.iso_value)).getText().toString());
        assertEquals("1/100", ((TextView) view(R.id.exposure_value)).getText().toString());
    }

    @Test
    public void iconsHideAfterEightSecondsUnlessAPopupShowsAndComeBackOnAnEdgeTap() {
        View flash = view(R.id.flash_mode_button);
        // An open popup keeps the icons visible past eight seconds. Once it is dismissed, nine
        // more seconds hide them with INVISIBLE and show the edge-tap toast, and a tap on the
        // right edge layout brings them back.
        view(R.id.camera_mode_button).performClick();
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, flash.getVisibility());
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, flash.getVisibility());
        assertEquals(screen.getString(R.string.tap_screen_edges_for_icon_reappear), ShadowToast.getTextOfLatestToast());
        view(R.id.right_button_layout).performClick();
        assertEquals(View.VISIBLE, flash.getVisibility());
    }

    @Test
    public void castButtonOpensTheLivestreamAppOrElseItsStorePage() {
        // While no livestream app resolves, the cast button opens a VIEW intent whose data ends
        // with the store details path for that package.
        view(R.id.cast_view).performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("details?id=com.calnevik.magicpix.livestream"));

        // Registering a launcher activity for the livestream package lets the package manager
        // resolve it, so the next tap launches that package and finishes the camera screen.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.calnevik.magicpix.livestream");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.calnevik.magicpix.livestream";
        info.activityInfo.name = "Live";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(main, info);
        view(R.id.cast_view).performClick();
        assertEquals("com.calnevik.magicpix.livestream",
                shadowOf(screen).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(screen.isFinishing());
    }
}

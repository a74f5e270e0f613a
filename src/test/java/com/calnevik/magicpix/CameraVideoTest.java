/*
 * Records video on the camera screen in Robolectric and follows a recording through its life:
 * start, the minimum length, stopping with snapshots, back, the portrait refusal, and failures on
 * start and on stop. Each test reuses CameraCaptureTest's start, tap and pick, then switches the
 * capture mode to video. The Recorder shadow makes prepare create its output file and remember the
 * path, and it can be set to fail the next stop. This lets the tests find the saved video and
 * drive the error paths.
 */
package com.calnevik.magicpix;

import static com.calnevik.magicpix.CameraCaptureTest.logged;
import static com.calnevik.magicpix.CameraCaptureTest.pick;
import static com.calnevik.magicpix.CameraCaptureTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calnevik.common.com.calnevik.common.camera.mode.CaptureMode;
import com.calnevik.magicpix.common.android.camera.CalnevikActivity;
import com.calnevik.magicpix.global.GlobalContext;
import com.calnevik.magicpix.prefs.Preference;
import com.calnevik.magicpix.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Runs in landscape by default because the screen records only in landscape; one test overrides
 * this with port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestDevice.class, CameraVideoTest.Recorder.class}, qualifiers = "land")
public class CameraVideoTest {

    /** The device's recorder: like a real one, it opens its output file when it prepares. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        /**
         * Path from the last prepare. It is static so tests can read it after the screen's
         * recorder has prepared, and tests that need it unset clear it first.
         */
        static String lastOutput;
        /** When set, the next stop fails as a recorder that got no data does. */
        static boolean failStop;

        @Implementation
        @Override
        protected void prepare() {
            try {
                // Opening with rw creates the file, so the video exists on disk once recording
                // starts; a path that can't be created, such as one under a plain file, makes
                // prepare throw IllegalStateException.
                new RandomAccessFile(getOutputPath(), "rw").close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            lastOutput = getOutputPath();
            super.prepare();
        }

        @Implementation
        @Override
        protected void stop() {
            if (failStop) {
                // Cleared before throwing, so only one stop fails and a later recording runs
                // normally.
                failStop = false;
                throw new RuntimeException("stop failed");
            }
            super.stop();
        }
    }

    private CalnevikActivity startInVideoMode() {
        CalnevikActivity screen = CameraCaptureTest.start().get();
        tap(screen, R.id.capture_mode_button);
        // The row is video's index in CaptureMode.values(), the order in which the popup is taken
        // to list the modes.
        pick(Arrays.asList(CaptureMode.values()).indexOf(CaptureMode.VIDEO));
        return screen;
    }

    @Test
    public void landscapeRecordingLastsASecondThenSavesTheVideoAndItsSnapshots() {
        // AsyncTask work runs inline, so the saving and snapshot work the stop starts completes
        // before the asserts.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        CalnevikActivity screen = startInVideoMode();
        LinearLayout videoInfo = (LinearLayout) screen.findViewById(R.id.video_record_info);

        tap(screen, R.id.shutter_button);
        // The recorder's output path, captured at prepare, is the video file, and it must lie in
        // the video directory.
        File video = new File(Recorder.lastOutput);
        assertEquals(FileUtils.getVideoDirectoryFile(), video.getParentFile());
        assertTrue(screen.isVideoRecordingInProgress());
        assertFalse(screen.findViewById(R.id.settings).isShown() || screen.findViewById(R.id.media_button).isShown());
        assertTrue(screen.findViewById(R.id.recording_timer_view).isShown());
        assertTrue(screen.findViewById(R.id.shutter_button).isShown());
        // Recording locks the screen to sensor landscape; stopping returns it to unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, screen.getRequestedOrientation());

        // A stop tap before the minimum time only shows a toast, and recording goes on.
        tap(screen, R.id.shutter_button);
        assertEquals(screen.getString(R.string.min_recording_time), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isVideoRecordingInProgress());

        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Bitmap frame = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        // Registers a red frame at 1,500,000 microseconds, the retriever's time unit, or 1.5 s
        // into the video. The snapshot checked below, named after the video with _1.jpg, and the
        // media thumbnail come from it.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1500 * 1000, frame);
        videoInfo.getChildAt(1).performClick();
        tap(screen, R.id.shutter_button);

        assertFalse(screen.isVideoRecordingInProgress());
        assertTrue(video.exists());
        assertTrue(logged("CAPTURED_VIDEO"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, screen.getRequestedOrientation());
        assertTrue(screen.findViewById(R.id.settings).isShown() && screen.findViewById(R.id.media_button).isShown());
        assertFalse(screen.findViewById(R.id.recording_timer_view).isShown());
        File snapshot = new File(FileUtils.getVideoSnapshotDirectoryFile(),
                video.getName().replace(".mp4", "_1.jpg"));
        assertTrue(snapshot.length() > 0);
        Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.media_button)).getDrawable()).getBitmap();
        // A red top-left pixel shows the thumbnail came from the registered frame.
        assertEquals(Color.RED, shown.getPixel(0, 0));
    }

    @Test
    public void backStopsARecordingInsteadOfQuitting() {
        CalnevikActivity screen = startInVideoMode();
        tap(screen, R.id.shutter_button);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Back during a recording stops it and leaves the screen open.
        screen.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(screen.isVideoRecordingInProgress());
        assertFalse(screen.isFinishing());
    }

    @Test
    @Config(qualifiers = "port")
    public void inPortraitTheShutterAsksForLandscapeAndRecordsNothing() {
        // Cleared because the field is static; if it stays null, prepare never ran in portrait.
        Recorder.lastOutput = null;
        CalnevikActivity screen = startInVideoMode();
        tap(screen, R.id.shutter_button);
        assertEquals(screen.getString(R.string.video_record_in_landscape_mode_only), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isVideoRecordingInProgress());
        assertNull(Recorder.lastOutput);
    }

    @Test
    public void aRecordingThatCannotStartLeavesTheScreenReadyToTryAgain() throws IOException {
        CalnevikActivity screen = startInVideoMode();
        // A plain file here makes the Videos directory under it impossible to create, so prepare
        // fails and the start is refused with an error toast.
        File notADirectory = new File(FileUtils.getAppDirectoryFile(), "file");
        assertTrue(notADirectory.createNewFile());
        GlobalContext.<Preference>get(GlobalContext.PREFS).updateDefaultVideoDirectory(notADirectory + "/Videos");

        tap(screen, R.id.shutter_button);
        assertEquals(screen.getString(R.string.error_recording_video), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isVideoRecordingInProgress());
        assertTrue(screen.findViewById(R.id.settings).isShown());
        assertFalse(screen.findViewById(R.id.recording_timer_view).isShown());
        // Resetting the toasts makes the second error toast proof that the retry reached the same
        // failure.
        ShadowToast.reset();
        tap(screen, R.id.shutter_button);
        assertEquals(screen.getString(R.string.error_recording_video), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRecordingThatCannotStopGivesTheScreenBack() {
        CalnevikActivity screen = startInVideoMode();
        tap(screen, R.id.shutter_button);
        // 1.5 s gets past the minimum time, so the tap really stops. The failing stop still
        // returns the screen to idle and unlocks the orientation, and a new tap starts recording
        // again.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Recorder.failStop = true;
        tap(screen, R.id.shutter_button);
        assertEquals(screen.getString(R.string.error_recording_video), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isVideoRecordingInProgress());
        assertTrue(screen.findViewById(R.id.settings).isShown());
        assertFalse(screen.findViewById(R.id.recording_timer_view).isShown());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, screen.getRequestedOrientation());
        tap(screen, R.id.shutter_button);
        assertTrue(screen.isVideoRecordingInProgress());
    }
}

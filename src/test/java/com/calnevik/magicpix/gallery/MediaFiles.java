/*
 * Test fixtures shared by the gallery tests. They rebuild the app directory, create album folders
 * whose file and folder modification times strictly increase, and write small JPEGs with a known
 * colour split. They also register video durations with Robolectric's media player, drain the main
 * looper, and build swipes and pinches as MotionEvents. The static time and eventTime counters
 * only ever grow, so every file made later is newer than every earlier one and every event is
 * later than the last. Each test calls reset first.
 */
package com.calnevik.magicpix.gallery;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.calnevik.magicpix.config.AppConfig;
import com.calnevik.magicpix.utils.FileUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/** Pictures and videos in the app's folders, as the camera leaves them, and a finger on the screen. */
final class MediaFiles {

    /**
     * Clock for file times; each step adds 10,000 ms so every timestamp is distinct.
     */
    private static long time = 1_000_000_000L;
    /**
     * Clock for touch events; each event adds 20 ms.
     */
    private static long eventTime = 1000;

    /** Empties the app directory and runs the app's loaders at once. */
    static void reset() {
        // Removing and recreating the app directory means each test starts with no albums at all.
        FileUtils.removeFile(new File(AppConfig.APP_DIRECTORY_PATH));
        new File(AppConfig.APP_DIRECTORY_PATH).mkdirs();
        // With this executor the background part of each AsyncTask runs at once on the calling
        // thread, so a later idle delivers the result to the views.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** An album folder whose files are listed newest first: a .jpg is a 40x30 picture, red in its left half. */
    static File album(String name, String... newestFirst) throws Exception {
        File dir = new File(AppConfig.APP_DIRECTORY_PATH, name);
        dir.mkdirs();
        // Walks the names from last to first, so the first name gets the newest time. For ("c",
        // "b", "a"), a gets T+10 s, b gets T+20 s and c gets T+30 s.
        for (int i = newestFirst.length - 1; i >= 0; i--) {
            File file = new File(dir, newestFirst[i]);
            // Only a lower-case .jpg gets real picture content; .mp4, .txt, .JPG and names with no
            // extension become empty files.
            if (file.getName().endsWith(".jpg")) {
                jpeg(file, 40, 30);
            } else {
                file.createNewFile();
            }
            time += 10_000;
            file.setLastModified(time);
        }
        // The folder's time comes after all its files, so an album made by a later call is a newer
        // folder than any earlier one.
        time += 10_000;
        dir.setLastModified(time);
        return dir;
    }

    /**
     * Writes a JPEG of the given size: columns 0 to width/2 - 1 are red and the rest blue. At 40
     * wide, columns 0 to 19 are red.
     */
    static void jpeg(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        for (int x = 0; x < width / 2; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, Color.RED);
            }
        }
        FileOutputStream out = new FileOutputStream(file);
        // JPEG compression shifts colours slightly, so tests compare the red channel against a
        // threshold rather than exactly.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
    }

    /** A video the device's player can read, lasting the given time. */
    static void playable(File video, int millis) {
        // Registers the file with the shadow player with the given duration and no preparation
        // delay. Videos never registered here are ones the player cannot read.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(video)),
                new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    static void idle() {
        // Runs only the main-looper tasks due now; delayed tasks such as slide-show ticks need
        // idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One finger dragged across the view, as a swipe. */
    static void swipe(View view, float fromX, float toX, float y) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, fromX, y));
        // Ten evenly spaced moves; from 250 to 50 each one steps 20 pixels left.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y));
        }
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, toX, y));
    }

    /** Two fingers spread apart on the view, from 100 to 300 pixels. */
    static void pinchOut(View view, float centreX, float y) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, centreX - 50, y));
        // Pointer index 1 is packed into the action so the second finger goes down at centreX +
        // 50, 100 pixels from the first.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                centreX - 50, y, centreX + 50, y));
        // Spans of 120 to 300 in steps of 20 make ten moves, ending at three times the starting
        // span.
        for (int span = 120; span <= 300; span += 20) {
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, centreX - span / 2f, y, centreX + span / 2f, y));
        }
        // The second finger lifts first, at the full 300-pixel span, then the first finger lifts
        // alone.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                centreX - 150, y, centreX + 150, y));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, centreX - 150, y));
    }

    private static MotionEvent touch(int action, float... xy) {
        // xy holds x,y pairs, one per finger; a trailing odd value is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their index, so the finger lifted as index 1 is the second one put
            // down.
            fingers[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        eventTime += 20;
        // All events share down time 1000, and their event times grow by 20 ms each.
        return MotionEvent.obtain(1000, eventTime, action, count, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private MediaFiles() {
    }
}

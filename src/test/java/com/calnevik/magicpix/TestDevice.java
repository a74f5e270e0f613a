package com.calnevik.magicpix;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.HandlerThread;

import com.calnevik.magicpix.config.AppConfig;
import com.calnevik.magicpix.global.GlobalContext;
import com.calnevik.magicpix.topics.Topics;
import com.calnevik.magicpix.utils.FileUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * The device the tests and the start run on: the host's shadowed camera, with a back camera that
 * has a flash and a front camera without one, as a phone has. Its takePicture hands back a JPEG made
 * from the last preview frame fed to it, so a picture has content computed from input.
 */
@Implements(Camera.class)
public class TestDevice extends ShadowCamera {

    public static final int WIDTH = 64;
    public static final int HEIGHT = 48;

    private static Camera lastOpened;
    /** When set, the next picture fails as a camera that cannot take one does. */
    static boolean failNextPicture;
    private byte[] lastFrame;

    /**
     * Adds the cameras and the camera features of a phone; call before the app starts. Each test
     * starts as a new process on a phone with empty storage: the app's static state of an earlier
     * test (globals, topic subscribers, saved files) is dropped.
     */
    public static void setUp() {
        // What the data layer's thread still has to do for an earlier test ends first.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && thread.getName().equals("wearable-data-layer")) {
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
        GlobalContext.onExit();
        try {
            Field topics = Topics.class.getDeclaredField("topics");
            topics.setAccessible(true);
            ((Map<?, ?>) topics.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        FileUtils.removeFile(new File(AppConfig.APP_DIRECTORY_PATH));
        RuntimeEnvironment.getApplication().onCreate();
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (String feature : new String[]{PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FRONT,
                PackageManager.FEATURE_CAMERA_FLASH, PackageManager.FEATURE_CAMERA_AUTOFOCUS}) {
            shadowOf(pm).setSystemFeature(feature, true);
        }
        lastOpened = null;
        failNextPicture = false;
    }

    /** The camera the app opened last. */
    public static Camera camera() {
        return lastOpened;
    }

    /** Feeds one NV21 preview frame whose luminance is the given grey level. */
    public static void feedFrame(int grey) {
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        for (int i = 0; i < WIDTH * HEIGHT; i++) {
            frame[i] = (byte) grey;
        }
        java.util.Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 128);
        ((TestDevice) shadowOf(lastOpened)).invokePreviewCallback(frame);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        lastOpened = ShadowCamera.open(cameraId);
        // A phone camera reports its focal length; the bare shadow does not.
        Camera.Parameters parameters = lastOpened.getParameters();
        parameters.set("focal-length", "4.2");
        if (cameraId == 1) {
            parameters.remove("flash-mode-values");
            parameters.remove("flash-mode");
        }
        lastOpened.setParameters(parameters);
        return lastOpened;
    }

    /** A copy, as a camera hands out: changing it changes nothing until it is set again. */
    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        return copyOf(super.getParameters());
    }

    @Implementation
    @Override
    protected void setParameters(Camera.Parameters parameters) {
        super.setParameters(copyOf(parameters));
    }

    private static Camera.Parameters copyOf(Camera.Parameters parameters) {
        Camera.Parameters copy = Camera.getEmptyParameters();
        copy.unflatten(parameters.flatten());
        return copy;
    }

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Override
    public void invokePreviewCallback(byte[] data) {
        lastFrame = data;
        super.invokePreviewCallback(data);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback jpeg) {
        if (failNextPicture) {
            failNextPicture = false;
            throw new RuntimeException("takePicture failed");
        }
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        for (int i = 0; lastFrame != null && i < WIDTH * HEIGHT; i++) {
            int y = lastFrame[i] & 0xff;
            bitmap.setPixel(i % WIDTH, i / WIDTH, 0xff000000 | y << 16 | y << 8 | y);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(out.toByteArray(), lastOpened);
        }
    }
}

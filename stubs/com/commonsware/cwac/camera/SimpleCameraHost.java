// Stand-in for the cwac-camera library's SimpleCameraHost: a CameraHost that saves pictures and videos
// into the public picture and movie folders.
package com.commonsware.cwac.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Picks the first camera whose facing matches the Builder's front-facing flag, or -1 if there is
 * none, and returns preview and picture parameters unchanged. Saves pictures from their JPEG bytes
 * into a millisecond-timestamped file in the public Pictures folder, syncing it and passing it to
 * the media scanner, and logs an I/O failure instead of throwing it. The Builder sets flags on the
 * host it was given, and build() returns that same instance.
 */
public class SimpleCameraHost implements CameraHost {
    private static final String TAG = "SimpleCameraHost";

    private final Context ctx;
    private boolean useFrontFacingCamera = false;
    private boolean useFullBleedPreview = false;
    private boolean mirrorFFC = false;

    public SimpleCameraHost(Context ctx) {
        this.ctx = ctx.getApplicationContext();
    }

    @Override
    public int getCameraId() {
        int facing = useFrontFacingCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean useFullBleedPreview() {
        return useFullBleedPreview;
    }

    @Override
    public boolean mirrorFFC() {
        return mirrorFFC;
    }

    @Override
    public RecordingHint getRecordingHint() {
        return RecordingHint.ANY;
    }

    @Override
    public Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters) {
        return parameters;
    }

    @Override
    public Camera.Parameters adjustPictureParameters(PictureTransaction xact, Camera.Parameters parameters) {
        return parameters;
    }

    /**
     * Does nothing: the picture is saved from its JPEG bytes.
     */
    @Override
    public void saveImage(PictureTransaction xact, Bitmap bitmap) {
    }

    /**
     * Writes the JPEG to a new timestamped file in getPhotoDirectory() and has the media scanner add it.
     */
    @Override
    public void saveImage(PictureTransaction xact, byte[] image) {
        File dir = getPhotoDirectory();
        dir.mkdirs();
        File photo = new File(dir, "IMG_" + timestamp() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(photo);
            try {
                out.write(image);
                out.getFD().sync();
            } finally {
                out.close();
            }
            MediaScannerConnection.scanFile(ctx, new String[]{photo.getPath()},
                    new String[]{"image/jpeg"}, null);
        } catch (IOException e) {
            Log.e(TAG, "Could not save picture " + photo, e);
        }
    }

    @Override
    public File getVideoPath() {
        File dir = getVideoDirectory();
        dir.mkdirs();
        return new File(dir, "VID_" + timestamp() + ".mp4");
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
    }

    protected File getPhotoDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    protected File getVideoDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    }

    // Milliseconds included, so shots of a burst get different names.
    private static String timestamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    public static class Builder {
        private final SimpleCameraHost host;

        public Builder(SimpleCameraHost host) {
            this.host = host;
        }

        public Builder useFrontFacingCamera(boolean useFrontFacingCamera) {
            host.useFrontFacingCamera = useFrontFacingCamera;
            return this;
        }

        public Builder useFullBleedPreview(boolean useFullBleedPreview) {
            host.useFullBleedPreview = useFullBleedPreview;
            return this;
        }

        public Builder mirrorFFC(boolean mirrorFFC) {
            host.mirrorFFC = mirrorFFC;
            return this;
        }

        public SimpleCameraHost build() {
            return host;
        }
    }
}

// Stand-in for the cwac-camera library's CameraHost: what CameraFragment asks of its host.
package com.commonsware.cwac.camera;

import android.graphics.Bitmap;
import android.hardware.Camera;

import java.io.File;

/**
 * Autofocus results arrive through Camera.AutoFocusCallback.onAutoFocus.
 */
public interface CameraHost extends Camera.AutoFocusCallback {

    enum RecordingHint {
        ANY, STILL_ONLY
    }

    /**
     * Id of the camera to open, or -1 when there is none.
     */
    int getCameraId();

    /**
     * True: the preview covers the whole view and is cropped. False: it fits inside the view.
     */
    boolean useFullBleedPreview();

    /**
     * True: pictures from a front-facing camera are flipped left to right, as the preview shows.
     */
    boolean mirrorFFC();

    RecordingHint getRecordingHint();

    Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters);

    Camera.Parameters adjustPictureParameters(PictureTransaction xact, Camera.Parameters parameters);

    void saveImage(PictureTransaction xact, Bitmap bitmap);

    void saveImage(PictureTransaction xact, byte[] image);

    /**
     * File the next video is recorded into.
     */
    File getVideoPath();
}

// Stand-in for the cwac-camera library's CameraFragment: a fragment that runs android.hardware.Camera
// for its CameraHost (preview, pictures, video with MediaRecorder, flash, zoom, autofocus) and feeds
// the preview frames to a HistogramView.
package com.commonsware.cwac.camera;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class CameraFragment extends Fragment {
    private static final String TAG = "CameraFragment";

    private CameraHost host;
    private HistogramView histogramView;
    private Camera camera;
    private int cameraId = -1;
    private Camera.Size previewSize;
    private int displayOrientation;
    private int pictureRotation;
    private PreviewFrame previewFrame;
    private SurfaceView surfaceView;
    private MediaRecorder recorder;
    private File videoFile;
    private boolean autoFocusing;

    public void setHost(CameraHost host) {
        this.host = host;
    }

    /**
     * Preview frames are handed to this view while its histogram is enabled.
     */
    public void setHistogramView(HistogramView histogramView) {
        this.histogramView = histogramView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        surfaceView = new SurfaceView(getActivity());
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The preview may already run without a display; the display can be set once afterwards.
                if (camera != null) {
                    try {
                        camera.setPreviewDisplay(holder);
                    } catch (IOException e) {
                        Log.e(TAG, "Could not show the preview", e);
                    }
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        previewFrame = new PreviewFrame(getActivity());
        previewFrame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        previewFrame.addView(surfaceView);
        return previewFrame;
    }

    /**
     * Opens the host's camera and starts the preview; the preview display is attached now if the
     * surface exists, or later when it is created.
     */
    @Override
    public void onResume() {
        super.onResume();
        cameraId = host.getCameraId();
        if (cameraId < 0) {
            return;
        }
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.e(TAG, "Could not open camera " + cameraId, e);
            return;
        }
        setOrientations();
        Surface surface = surfaceView.getHolder().getSurface();
        if (surface != null && surface.isValid()) {
            try {
                camera.setPreviewDisplay(surfaceView.getHolder());
            } catch (IOException e) {
                Log.e(TAG, "Could not show the preview", e);
            }
        }
        startPreview();
    }

    @Override
    public void onPause() {
        if (isRecording()) {
            try {
                stopRecording();
            } catch (IOException e) {
                Log.e(TAG, "Could not stop recording", e);
            }
        }
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        releaseCamera();
        super.onDestroy();
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        autoFocusing = false;
    }

    private void startPreview() {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = chooseNewPreviewSize(parameters);
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
        }
        if (host.getRecordingHint() == CameraHost.RecordingHint.STILL_ONLY) {
            parameters.setRecordingHint(false);
        }
        camera.setParameters(host.adjustPreviewParameters(parameters));
        previewSize = camera.getParameters().getPreviewSize();
        camera.setDisplayOrientation(displayOrientation);
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                feedHistogram(data);
            }
        });
        camera.startPreview();
        previewFrame.requestLayout();
    }

    // The largest supported preview size that fits on the screen (long side to long side).
    private Camera.Size chooseNewPreviewSize(Camera.Parameters parameters) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int longSide = Math.max(dm.widthPixels, dm.heightPixels);
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        Camera.Size best = null;
        if (parameters.getSupportedPreviewSizes() != null) {
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                if (Math.max(size.width, size.height) <= longSide
                        && Math.min(size.width, size.height) <= shortSide
                        && (best == null || size.width * size.height > best.width * best.height)) {
                    best = size;
                }
            }
        }
        return best;
    }

    // Preview frames are NV21, which HistogramView decodes.
    private void feedHistogram(byte[] data) {
        if (histogramView == null || !histogramView.isHistogramEnabled() || previewSize == null) {
            return;
        }
        int pixels = previewSize.width * previewSize.height;
        if (histogramView.mRGBData == null || histogramView.mRGBData.length < pixels) {
            histogramView.mRGBData = new int[pixels];
        }
        histogramView.mYUVData = data;
        histogramView.mImageWidth = previewSize.width;
        histogramView.mImageHeight = previewSize.height;
        histogramView.postInvalidate();
    }

    // Preview rotation for the current display rotation, and the rotation a picture taken now needs.
    private void setOrientations() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        switch (getActivity().getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            pictureRotation = (info.orientation + degrees) % 360;
            // The front preview is mirrored, so it turns the other way.
            displayOrientation = (360 - pictureRotation) % 360;
        } else {
            pictureRotation = (info.orientation - degrees + 360) % 360;
            displayOrientation = pictureRotation;
        }
    }

    private boolean isFrontFacing() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * Takes a picture with the host's picture parameters. The JPEG goes to the host's
     * saveImage(xact, byte[]); when the host asked for a bitmap, the decoded picture then goes to
     * saveImage(xact, Bitmap).
     */
    public void takePicture() {
        final PictureTransaction xact = new PictureTransaction(host);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setRotation(pictureRotation);
        camera.setParameters(host.adjustPictureParameters(xact, parameters));
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera cam) {
                // The preview stops for a picture.
                if (camera != null) {
                    camera.startPreview();
                }
                Bitmap bitmap = null;
                if (xact.needBitmap || (host.mirrorFFC() && isFrontFacing())) {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
                if (bitmap != null && host.mirrorFFC() && isFrontFacing()) {
                    Matrix flip = new Matrix();
                    flip.setScale(-1, 1);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), flip, false);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    data = out.toByteArray();
                }
                host.saveImage(xact, data);
                if (xact.needBitmap) {
                    host.saveImage(xact, bitmap);
                }
            }
        });
    }

    /**
     * Records video from the open camera into host.getVideoPath().
     */
    public void record() throws Exception {
        videoFile = host.getVideoPath();
        recorder = new MediaRecorder();
        camera.unlock();
        try {
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH)) {
                recorder.setProfile(CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH));
            } else {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setVideoSize(previewSize.width, previewSize.height);
                recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            recorder.setOutputFile(videoFile.getAbsolutePath());
            recorder.setOrientationHint(pictureRotation);
            recorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            recorder.release();
            recorder = null;
            camera.reconnect();
            throw e;
        }
    }

    public boolean isRecording() {
        return recorder != null;
    }

    /**
     * Stops the recording, gives the camera back to this fragment and has the media scanner add the video.
     * A recorder that fails to stop ends with an IOException, and the camera is given back all the same.
     */
    public void stopRecording() throws IOException {
        MediaRecorder stopping = recorder;
        recorder = null;
        try {
            stopping.stop();
        } catch (RuntimeException e) {
            throw new IOException(e);
        } finally {
            stopping.release();
            camera.reconnect();
        }
        MediaScannerConnection.scanFile(getActivity(), new String[]{videoFile.getPath()},
                new String[]{"video/mp4"}, null);
    }

    /**
     * Holds the activity in landscape (either way up) while true; gives orientation back to the
     * sensor when false.
     */
    public void lockToLandscape(boolean lock) {
        getActivity().setRequestedOrientation(lock ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public void setFlashMode(String mode) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(mode);
        camera.setParameters(parameters);
    }

    /**
     * Applies parameters the app has changed (modes, exposure) to the running camera.
     */
    public void reloadCameraParams(Camera.Parameters parameters) {
        camera.setParameters(parameters);
    }

    /**
     * Sets the zoom level, 0 .. Camera.Parameters.getMaxZoom().
     */
    public void zoomTo(int level) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setZoom(level);
        camera.setParameters(parameters);
    }

    /**
     * Starts an autofocus; the host's onAutoFocus receives the result.
     */
    public void autoFocus() {
        autoFocusing = true;
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera cam) {
                autoFocusing = false;
                host.onAutoFocus(success, cam);
            }
        });
    }

    /**
     * True from autoFocus() until the camera reports that the focus has ended or the camera is released.
     */
    public boolean isAutoFocusing() {
        return autoFocusing;
    }

    public void cancelAutoFocus() {
        camera.cancelAutoFocus();
    }

    /**
     * Lays the preview surface out at the preview's aspect ratio, centred: covering the whole frame
     * (cropped) for a full-bleed host, inside it otherwise.
     */
    private class PreviewFrame extends ViewGroup {
        private int childWidth, childHeight;

        PreviewFrame(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
            setMeasuredDimension(width, height);
            childWidth = width;
            childHeight = height;
            if (previewSize != null && width > 0 && height > 0) {
                int pw = previewSize.width;
                int ph = previewSize.height;
                if (displayOrientation == 90 || displayOrientation == 270) {
                    pw = previewSize.height;
                    ph = previewSize.width;
                }
                boolean frameWider = width * ph > height * pw;
                if (frameWider == host.useFullBleedPreview()) {
                    childHeight = width * ph / pw;
                } else {
                    childWidth = height * pw / ph;
                }
            }
            surfaceView.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int left = (r - l - childWidth) / 2;
            int top = (b - t - childHeight) / 2;
            surfaceView.layout(left, top, left + childWidth, top + childHeight);
        }
    }
}

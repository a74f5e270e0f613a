/*
 * Builds the camera screen on the CWAC CameraFragment. onCreate makes a camera host from the
 * stored camera settings, and onCreateView places the library's preview inside a ZoomLayout. The
 * inner host applies those settings whenever preview parameters are adjusted, sets picture size
 * and GPS tags before each shot, and passes every captured bitmap to the hosting activity on the
 * UI thread before the library saves it. Settings are read from GlobalContext, so onCreate fills
 * it when it is empty. The fragment must be attached to a CalnevikActivity, because getActivity is
 * cast to that type.
 */
package com.calnevik.magicpix.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.commonsware.cwac.camera.CameraFragment;
import com.commonsware.cwac.camera.CameraHost;
import com.commonsware.cwac.camera.PictureTransaction;
import com.commonsware.cwac.camera.SimpleCameraHost;
import com.calnevik.magicpix.R;
import com.calnevik.magicpix.common.android.camera.CalnevikActivity;
import com.calnevik.magicpix.callback.YesNoCallback;
import com.calnevik.magicpix.global.GlobalContext;
import com.calnevik.magicpix.global.GlobalContextConfigurator;
import com.calnevik.magicpix.utils.AlertUtils;
import com.calnevik.magicpix.utils.FileUtils;
import com.calnevik.magicpix.utils.LocationUtils;
import com.calnevik.magicpix.utils.StringMessages;
import com.calnevik.magicpix.widget.ZoomLayout;

import java.io.File;

@SuppressLint("NewApi")
public class CalnevikCameraFragment extends CameraFragment {

    public static CalnevikCameraFragment newInstance() {
        return (new CalnevikCameraFragment());
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // PREFS is dereferenced just below and inside the host, so it is filled from the activity
        // when missing.
        if (GlobalContext.get(GlobalContext.PREFS) == null) {
            GlobalContextConfigurator.onActivityCreate(getActivity());
        }
        boolean isFFCEnabled = GlobalContext.get(GlobalContext.PREFS).getCameraSettings().isFFCEnabled();
        SimpleCameraHost.Builder builder = new SimpleCameraHost.Builder(
                new CalnevikCameraHost(getActivity()));
        builder.useFullBleedPreview(true);
        builder.useFrontFacingCamera(isFFCEnabled);
        // Mirroring applies only to the front camera, so it is configured only when that camera is
        // chosen.
        if (isFFCEnabled) {
            builder.mirrorFFC(GlobalContext.get(GlobalContext.PREFS).getCameraSettings().isMirrorFFCEnabled());
        }
        // The host is set here so it exists before onCreateView asks the base class for its camera
        // view.
        setHost(builder.build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The base class builds the camera preview, which is then nested inside this fragment's
        // own layout under the ZoomLayout.
        View cameraView = super.onCreateView(inflater, container,
                savedInstanceState);
        View view = inflater.inflate(R.layout.camera_fragment, container, false);
        ZoomLayout preview = (ZoomLayout) view.findViewById(R.id.camera_preview);
        preview.setActivity(getCalnevikActivity());
        // If the base class returns no view, the preview container stays empty instead of failing.
        if (cameraView != null) {
            preview.addView(cameraView);
        }
        return view;
    }

    /**
     * Camera host that takes its directories, picture parameters and camera options from the
     * stored settings and forwards captured bitmaps to the activity.
     */
    private class CalnevikCameraHost extends SimpleCameraHost {

        public CalnevikCameraHost(Activity ctx) {
            super(ctx);
        }

        @Override
        protected File getPhotoDirectory() {
            // Falls back to the library's default directory while preferences are not loaded.
            return GlobalContext.get(GlobalContext.PREFS) == null ? super.getPhotoDirectory() : FileUtils.getPhotoDirectoryFile();
        }

        @Override
        protected File getVideoDirectory() {
            return GlobalContext.get(GlobalContext.PREFS) == null ? super.getVideoDirectory() : FileUtils.getVideoDirectoryFile();
        }

        @Override
        public void saveImage(PictureTransaction xact, final Bitmap bitmap) {
            // When the fragment is detached, the picture is neither forwarded nor saved.
            if (getActivity() != null) {
                // The activity callback is only posted here, while super.saveImage runs right
                // afterwards on the calling thread, so the activity may receive the bitmap before
                // or after it is stored.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getCalnevikActivity() != null) {
                            getCalnevikActivity().onTakePictureFinish(bitmap);
                        }
                    }
                });
                super.saveImage(xact, bitmap);
            }
        }

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
        }

        @Override
        public boolean mirrorFFC() {
            return GlobalContext.get(GlobalContext.PREFS).getCameraSettings().isMirrorFFCEnabled();
        }

        @Override
        public CameraHost.RecordingHint getRecordingHint() {
            // Tells the library that only still pictures are taken, not video.
            return CameraHost.RecordingHint.STILL_ONLY;
        }

        @Override
        public Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters) {
            // The stored settings are applied first. If one is rejected, an error is recorded and
            // the preview continues with whatever was set before the failure.
            if (parameters != null) {
                try {
                    setDefaultParams(parameters);
                } catch (Exception e) {
                    GlobalContext.get(GlobalContext.STATISTICS).recordError(
                            "Camera Parameter Error", "Unsupported Parameters",
                            "");
                }
            }
            // The histogram view is handed over again on every preview adjustment.
            setHistogramView(getCalnevikActivity().getHistogramView());
            return super.adjustPreviewParameters(parameters);
        }

        @Override
        public Camera.Parameters adjustPictureParameters(PictureTransaction xact,
                                                         Camera.Parameters parameters) {
            // With geotagging off, or on but with no known location, this picture is taken without
            // GPS data. In the latter case the user is asked to open location settings, and
            // answering no turns geotagging off.
            parameters.removeGpsData();
            if (GlobalContext.get(GlobalContext.PREFS).getGeoTaggingStatus()) {
                Location location = LocationUtils.getLastKnownLocation();
                if (location != null) {
                    setLocation(location, parameters);
                } else {
                    AlertUtils.showYesNoDialog(getActivity(), null, StringMessages
                            .get(R.string.turn_on_gps), new YesNoCallback() {

                        @Override
                        public void onYes() {
                            getActivity().startActivity(
                                    new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }

                        @Override
                        public void onNo() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    GlobalContext.get(GlobalContext.PREFS).saveGeoTaggingStatus(false);
                                    getCalnevikActivity().updateGeoTaggingView();
                                }
                            });
                        }
                    });
                }
            }
            // The size is stored as a two-element array, width at index 0 and height at index 1,
            // matching setPictureSize.
            int[] pictureSize = GlobalContext.get(GlobalContext.PREFS).getCameraSettings()
                    .getPictureSize();
            parameters.setPictureSize(pictureSize[0], pictureSize[1]);
            // Requests a decoded bitmap with the picture, so saveImage has one to pass to the
            // activity.
            xact.needBitmap(true);
            return super.adjustPictureParameters(xact, parameters);
        }
    }

    /**
     * Publishes a CameraFeatures wrapper in GlobalContext, then applies the stored flash, white
     * balance, effect, scene and focus modes. The order matters because each non-default white
     * balance, effect or scene clears the conflicting modes in the parameters and in saved
     * settings, so a later call can undo an earlier one. For example, a non-default effect resets
     * the white balance that was just applied.
     */
    private void setDefaultParams(Camera.Parameters parameters) {
        CameraFeatures cmrFeatures = new CameraFeatures(parameters);
        GlobalContext.bind(GlobalContext.CAMERA_FEATURES, cmrFeatures);
        // Flash mode is set only when the camera lists FLASH_MODE_ON.
        if (cmrFeatures.hasFlash()) {
            parameters.setFlashMode(GlobalContext.get(GlobalContext.PREFS)
                    .getCameraSettings().getFlashMode().getMode());
        }
        cmrFeatures.updateWhiteBalance(GlobalContext.get(GlobalContext.PREFS)
                .getCameraSettings().getWhiteBalanceMode());
        cmrFeatures.updateColorEffect(GlobalContext.get(GlobalContext.PREFS)
                .getCameraSettings().getEffectMode());
        cmrFeatures.updateSceneMode(GlobalContext.get(GlobalContext.PREFS)
                .getCameraSettings().getSceneMode());
        cmrFeatures.updateFocusMode(GlobalContext.get(GlobalContext.PREFS)
                .getCameraSettings().getFocusMode());
        // Lets the activity show controls for the features this camera reports.
        getCalnevikActivity().showAvailableCameraFeatures();
    }

    private void setLocation(Location location, Camera.Parameters parameters) {
        try {
            parameters.setGpsLatitude(location.getLatitude());
            parameters.setGpsLongitude(location.getLongitude());
            parameters.setGpsProcessingMethod(location.getProvider().toUpperCase());
            if (location.hasAltitude()) {
                parameters.setGpsAltitude(location.getAltitude());
            } else {
                parameters.setGpsAltitude(0);
            }
            // Location time is in milliseconds, while the GPS timestamp is in seconds, so
            // 1,500,000 ms becomes 1500. A time of 0 is treated as unknown and left out.
            if (location.getTime() != 0) {
                long utcTimeSeconds = location.getTime() / 1000;
                parameters.setGpsTimestamp(utcTimeSeconds);
            }
        } catch (Exception e) {
            // Any exception, including one from a null provider name, is recorded, and the
            // parameters keep whatever GPS fields were set before it.
            GlobalContext.get(GlobalContext.STATISTICS).recordError(
                    "Location Error",
                    "Unsupported Parameters : GPS Latitude, GPS Longitude & GPS Altitude",
                    "");
        }
    }

    private CalnevikActivity getCalnevikActivity() {
        // Returns null when the fragment is detached.
        return (CalnevikActivity) getActivity();
    }
}

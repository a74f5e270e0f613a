/*
 * Shows ISO and exposure-time readouts for the most recent picture on the camera screen. The
 * constructor binds both views from the parent layout, seeds them with "0" and sets their
 * visibility. Visibility is recomputed only when updateViewStatus runs, so it reflects the
 * settings as of the last call. onPictureTakeFinish reads EXIF data from the newest picture file
 * on a background task and posts the text updates back to the UI thread.
 */
package com.calnevik.magicpix.common.android.camera.controller;

import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnevik.common.com.calnevik.common.camera.mode.CaptureMode;
import com.calnevik.magicpix.common.android.R;
import com.calnevik.magicpix.common.android.camera.CalnevikActivity;
import com.calnevik.magicpix.camera.controller.CameraScreenModeController;
import com.calnevik.magicpix.global.GlobalContext;
import com.calnevik.magicpix.prefs.Preference;
import com.calnevik.magicpix.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

/**
 * Updates the exposure / iso info view on UI.
 */
public class ExposureIsoController {
    /**
     * Shown at start, and whenever the matching EXIF tag is missing or empty.
     */
    private static final String DEFAULT_VALUE = "0";

    private final CalnevikActivity activity;
    private final CameraScreenModeController screenMode;

    private LinearLayout exposureInfoLayout;
    private TextView exposureInfoView;

    private LinearLayout isoInfoLayout;
    private TextView isoInfoView;

    public ExposureIsoController(final CalnevikActivity activity, final View parent, final CameraScreenModeController screenMode) {
        this.activity = activity;
        this.screenMode = screenMode;

        exposureInfoLayout = (LinearLayout) parent.findViewById(R.id.exposure_info_layout);
        exposureInfoView = (TextView) parent.findViewById(R.id.exposure_value);
        exposureInfoView.setText(DEFAULT_VALUE);

        isoInfoLayout = (LinearLayout) parent.findViewById(R.id.iso_info_layout);
        isoInfoView = (TextView) parent.findViewById(R.id.iso_value);
        isoInfoView.setText(DEFAULT_VALUE);

        updateViewStatus();
    }

    /**
     * Each readout is visible only when advanced mode is on, the capture mode is IMAGE,
     * front-camera mirroring is off and that readout's own preference is on. Otherwise it is GONE
     * and takes no layout space. With null prefs, visibility is left as it was.
     */
    public void updateViewStatus() {
        final Preference prefs = GlobalContext.get(GlobalContext.PREFS);

        if (prefs != null) {
            boolean imageMode = prefs.getCameraSettings().getCaptureMode() == CaptureMode.IMAGE;
            // Mirroring counts only when both the front-camera flag and the mirror flag are set.
            boolean isFFCMirrorEnabled = prefs.getCameraSettings().isFFCEnabled() && prefs.getCameraSettings().isMirrorFFCEnabled();

            exposureInfoLayout.setVisibility(screenMode.isAdvancedModeOn() && imageMode && !isFFCMirrorEnabled && prefs.isExposureInfoViewEnabled()
                    ? View.VISIBLE : View.GONE);

            isoInfoLayout.setVisibility(screenMode.isAdvancedModeOn() && imageMode && !isFFCMirrorEnabled && prefs.isISOInfoViewEnabled()
                    ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing when prefs are null or both readouts are disabled.
     */
    public void onPictureTakeFinish() {
        final Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        if (prefs != null && (prefs.isISOInfoViewEnabled() || prefs.isExposureInfoViewEnabled())) {
            // new Handler() binds to the calling thread's Looper, so the task starts only after
            // the current message is handled. It therefore has to be called from a thread that has
            // a Looper.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(final Void... params) {
                            if (GlobalContext.getContext() != null) {
                                // Assumes the newest picture file is the one just captured. When
                                // there is none, both views keep their previous text.
                                final File lastPic = FileUtils.getLatestPic();
                                if (lastPic != null) {
                                    try {
                                        // An IOException while reading EXIF is printed and
                                        // swallowed, leaving the old values on screen.
                                        final ExifInterface exif = new ExifInterface(lastPic.getAbsolutePath());
                                        if (prefs.isISOInfoViewEnabled() && isoInfoView != null) {
                                            // Views may only be changed on the UI thread, so each
                                            // update is posted through the activity while the
                                            // parsed exif object is reused inside the closure.
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    String isoInfoValue = exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS);
                                                    isoInfoView.setText(isoInfoValue != null && !isoInfoValue.isEmpty() ? isoInfoValue : DEFAULT_VALUE);
                                                }
                                            });
                                        }

                                        if (prefs.isExposureInfoViewEnabled() && exposureInfoView != null) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    String exposureInfoValue = exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
                                                    // The tag holds seconds and is shown as a reciprocal
                                                    // shutter speed. For example, "0.008" gives 1/0.008
                                                    // = 125, shown as "1/125", and "0.03" gives 33.3,
                                                    // which the "#" pattern rounds to "1/33".
                                                    exposureInfoView.setText(exposureInfoValue != null && !exposureInfoValue.isEmpty()
                                                            ? "1/" + new DecimalFormat("#").format(1 / Float.parseFloat(exposureInfoValue)) : DEFAULT_VALUE);
                                                }
                                            });
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            return null;
                        }
                    }.execute();
                }
            });
        }
    }
}

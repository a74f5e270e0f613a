/*
 * Shows the ISO and exposure time of the latest picture in two small info panels. updateViewStatus
 * shows each panel only in image capture mode, when the FFC and mirror FFC settings are not both
 * on, and when that panel's own preference is enabled. After a capture, onPictureTakeFinish reads
 * the newest picture's EXIF data in a background task. It posts the ISO and exposure text back to
 * the UI thread, falling back to "0" when a tag is missing or empty.
 */
package com.calnevik.magicpix.camera.controller;

import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnevik.common.com.calnevik.common.camera.mode.CaptureMode;
import com.calnevik.magicpix.R;
import com.calnevik.magicpix.camera.CalnevikActivity;
import com.calnevik.magicpix.global.GlobalContext;
import com.calnevik.magicpix.prefs.Preference;
import com.calnevik.magicpix.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

/**
 * Controls exposure and iso view status and updates exposure/iso values after a picture is taken
 * 
 *
 */
public class ExposureIsoController {
	
	/**
	 * This value is shown before any picture is read and whenever the EXIF tag is missing or
	 * empty.
	 */
	private static final String DEFAULT_VALUE = "0"; 
	private final CalnevikActivity activity;
	private LinearLayout exposureInfoLayout;
	private TextView exposureInfoView;
	private LinearLayout isoInfoLayout;
	private TextView isoInfoView;

	public ExposureIsoController(CalnevikActivity activity, View parent) {
		
		this.activity = activity;
		exposureInfoLayout = (LinearLayout) parent.findViewById(R.id.exposure_info_layout);
		exposureInfoView = (TextView) parent.findViewById(R.id.exposure_value);
		exposureInfoView.setText(DEFAULT_VALUE);
		isoInfoLayout = (LinearLayout) parent.findViewById(R.id.iso_info_layout);
		isoInfoView = (TextView) parent.findViewById(R.id.iso_value);
		isoInfoView.setText(DEFAULT_VALUE);		
		// Panel visibility follows the preferences as they stand now. Later preference changes
		// take effect only when this method is called again.
		updateViewStatus();
	}
	
	/**
	 * Updates the both exposure and iso view status
	 */
	public void updateViewStatus() {
		
		Preference prefs = GlobalContext.get(GlobalContext.PREFS);
		boolean isImageMode = (prefs.getCameraSettings().getCaptureMode() == CaptureMode.IMAGE);
		// Mirroring counts as on only when both settings are enabled, and then both panels are
		// hidden.
		boolean isFFCMirroringEnabled = prefs.getCameraSettings().isFFCEnabled() && prefs.getCameraSettings().isMirrorFFCEnabled();
		exposureInfoLayout.setVisibility(isImageMode && (!isFFCMirroringEnabled) && prefs.isExposureInfoViewEnabled() ? View.VISIBLE : View.GONE);
		isoInfoLayout.setVisibility(isImageMode && (!isFFCMirroringEnabled) && prefs.isISOInfoViewEnabled() ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Updates iso and exposure values on the UI
	 */
	public void onPictureTakeFinish() {
		
		final Preference prefs = GlobalContext.get(GlobalContext.PREFS);
		if (prefs.isISOInfoViewEnabled() || prefs.isExposureInfoViewEnabled()) {
			// The Handler posts to the calling thread's looper, so the background task starts
			// after the current message has been handled.
			Handler handler = new Handler();
			handler.post(new Runnable() {

				@Override
				public void run() {

					// Reading the file's EXIF data happens off the UI thread, while each view
					// update is passed back through runOnUiThread.
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							// With no latest picture, nothing is updated and both views keep their
							// earlier text.
							File picFile = FileUtils.getLatestPic();
							if (picFile != null) {
								try {
									final ExifInterface ei = new ExifInterface(
											picFile.getAbsolutePath());

									// The preferences are checked again here, so a panel switched
									// off since the outer check is skipped.
									if (prefs.isISOInfoViewEnabled()
											&& isoInfoView != null) {
										activity.runOnUiThread(new Runnable() {

											@Override
											public void run() {
												String isoValue = ei
														.getAttribute("ISOSpeedRatings");
												isoInfoView
														.setText(isoValue != null
																&& !isoValue
																		.isEmpty() ? isoValue
																: DEFAULT_VALUE);
											}
										});
									}
									if (prefs.isExposureInfoViewEnabled()
											&& exposureInfoView != null) {
										activity.runOnUiThread(new Runnable() {

											@Override
											public void run() {
												// The tag holds seconds as a decimal, and the view
												// shows its reciprocal rounded to a whole number.
												// For example, "0.008" gives 1/0.008 = 125, shown as
												// "1/125".
												String floatStringValue = ei
														.getAttribute("ExposureTime");
												exposureInfoView
														.setText(floatStringValue != null
																&& !floatStringValue
																		.isEmpty() ? "1/"
																+ new DecimalFormat(
																		"#")
																		.format(1f / Float
																				.parseFloat(floatStringValue))
																: DEFAULT_VALUE);
											}
										});
									}
								} catch (IOException e) {
									// If the file cannot be opened, the error is only printed and
									// both views keep their earlier values.
									e.printStackTrace();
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

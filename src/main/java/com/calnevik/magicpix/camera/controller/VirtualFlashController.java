package com.calnevik.magicpix.camera.controller;

import android.graphics.Color;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;

import com.calnevik.common.com.calnevik.common.camera.mode.CaptureMode;
import com.calnevik.magicpix.R;
import com.calnevik.magicpix.camera.CameraFeatures;
import com.calnevik.magicpix.common.android.camera.CalnevikActivity;
import com.calnevik.magicpix.global.GlobalContext;
import com.calnevik.magicpix.prefs.Preference;
import com.calnevik.magicpix.utils.AlertUtils;
import com.calnevik.magicpix.utils.StringMessages;

/**
 * Controls the virtual flash: on a front camera without a hardware flash, the screen lights
 * white at full brightness while a picture is taken
 *
 */
public class VirtualFlashController {

	/**
	 * How long the screen stays lit after the shutter is released, long enough for the picture
	 * to be taken in the light.
	 */
	private static final int FLASH_MILLIS = 1000;

	private final CalnevikActivity activity;
	private ImageView flashModeButton;
	private View flashView;
	private Handler handler;
	private boolean isVirtualFlashEnabled;

	public VirtualFlashController(final CalnevikActivity activity, View parentView) {

		this.activity = activity;
		isVirtualFlashEnabled = false;
		handler = new Handler();
		flashModeButton = (ImageView) parentView.findViewById(R.id.flash_mode_button);
		// The white view covers the whole window. It takes no touches, so the screen under it
		// keeps working while it shows.
		flashView = new View(activity);
		flashView.setBackgroundColor(Color.WHITE);
		flashView.setVisibility(View.GONE);
		((ViewGroup) activity.getWindow().getDecorView()).addView(flashView,
				new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// The screen takes the picture when the shutter is clicked, that is when it is released,
		// so the light goes on when the shutter is pressed.
		parentView.findViewById(R.id.shutter_button).setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (isFlashNeeded()) {
						startFlash();
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (flashView.getVisibility() == View.VISIBLE) {
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								stopFlash();
							}
						}, FLASH_MILLIS);
					}
					break;
				}
				return false;
			}
		});
	}

	/**
	 * Switches the virtual flash on or off
	 */
	public void onFlashButtonPress() {
		isVirtualFlashEnabled = !isVirtualFlashEnabled;
		flashModeButton.setSelected(isVirtualFlashEnabled);
		AlertUtils.showShortToast(StringMessages.get(isVirtualFlashEnabled ?
				R.string.virtual_flash_on : R.string.virtual_flash_off));
	}

	/**
	 * The virtual flash is switched off when the camera is switched
	 */
	public void onCameraSwitch() {
		isVirtualFlashEnabled = false;
		flashModeButton.setSelected(false);
		stopFlash();
	}

	/**
	 * True when the virtual flash is on and a picture is taken with the front camera, which has
	 * no hardware flash
	 */
	private boolean isFlashNeeded() {
		Preference prefs = GlobalContext.get(GlobalContext.PREFS);
		CameraFeatures features = GlobalContext.get(GlobalContext.CAMERA_FEATURES);
		return isVirtualFlashEnabled && prefs.getCameraSettings().isFFCEnabled()
				&& features != null && !features.hasFlash()
				&& prefs.getCameraSettings().getCaptureMode() == CaptureMode.IMAGE;
	}

	private void startFlash() {
		handler.removeCallbacksAndMessages(null);
		flashView.setVisibility(View.VISIBLE);
		WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
		attributes.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
		activity.getWindow().setAttributes(attributes);
	}

	private void stopFlash() {
		handler.removeCallbacksAndMessages(null);
		flashView.setVisibility(View.GONE);
		WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
		attributes.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		activity.getWindow().setAttributes(attributes);
	}
}

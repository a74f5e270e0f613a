package com.calnevik.magicpix.camera.controller;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.calnevik.magicpix.R;
import com.calnevik.magicpix.camera.CameraFeatures;
import com.calnevik.magicpix.common.android.camera.CalnevikActivity;
import com.calnevik.magicpix.global.GlobalContext;
import com.calnevik.magicpix.widget.AutoFocusRect;

/**
 * Controls tap-to-focus: shows the focus rectangle where the preview was tapped and lets the
 * camera focus
 *
 */
public class AutoFocusController {

	/**
	 * How long the rectangle stays.
	 */
	private static final int FOCUS_MILLIS = 1500;

	private final CalnevikActivity activity;
	private final View parentView;
	private AutoFocusRect autoFocusRect;
	private Handler handler;

	public AutoFocusController(CalnevikActivity activity, View parentView) {

		this.activity = activity;
		this.parentView = parentView;
		handler = new Handler();
		int size = activity.getResources().getDimensionPixelSize(
				R.dimen.auto_focus_rect_size);
		autoFocusRect = new AutoFocusRect(activity, null);
		autoFocusRect.setLayoutParams(new LayoutParams(size, size));
		((ViewGroup) parentView).addView(autoFocusRect);
		// The screen has no getter for this controller, so the preview's ZoomLayout finds it on
		// the parent view to pass its taps on.
		parentView.setTag(R.id.auto_focus_controller, this);
	}

	/**
	 * Shows the rectangle centred on the given screen point. With autoFocus, the camera also
	 * focuses, when it has autofocus. Taps during a running focus are ignored.
	 */
	public void showAutoFocusViewAt(int x, int y, boolean autoFocus) {

		if (isAutoFocusing()) {
			return;
		}
		int[] parentLocation = new int[2];
		parentView.getLocationOnScreen(parentLocation);
		autoFocusRect.setX(x - parentLocation[0] - autoFocusRect.getLayoutParams().width / 2);
		autoFocusRect.setY(y - parentLocation[1] - autoFocusRect.getLayoutParams().height / 2);
		autoFocusRect.showStart();
		CameraFeatures features = GlobalContext.get(GlobalContext.CAMERA_FEATURES);
		if (autoFocus && features != null && features.hasAutoFocus()) {
			activity.getFragment().autoFocus();
		}
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				autoFocusRect.clear();
			}
		}, FOCUS_MILLIS);
	}

	/**
	 * Returns the boolean to denote if the camera is focusing, from the tap until the camera ends
	 * the focus
	 */
	public boolean isAutoFocusing() {
		return activity.getFragment() != null && activity.getFragment().isAutoFocusing();
	}
}

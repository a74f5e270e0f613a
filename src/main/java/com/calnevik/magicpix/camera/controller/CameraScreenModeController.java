package com.calnevik.magicpix.camera.controller;

import android.view.View;
import android.view.View.OnClickListener;

import com.calnevik.magicpix.R;
import com.calnevik.magicpix.common.android.camera.CalnevikActivity;
import com.calnevik.magicpix.global.GlobalContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Controls the camera screen mode: NORMAL shows only the NORMAL views, PRO shows the PRO views
 * as well.
 *
 */
public class CameraScreenModeController {

	public enum ScreenMode {
		NORMAL, PRO
	}

	private final CalnevikActivity activity;
	private View screenModeSelector;
	private ScreenMode screenMode;
	private final List<View> normalViews = new ArrayList<View>();
	private final List<View> proViews = new ArrayList<View>();

	public CameraScreenModeController(CalnevikActivity activity, View parentView) {

		this.activity = activity;
		screenMode = GlobalContext.get(GlobalContext.PREFS).getCameraScreenMode();
		screenModeSelector = parentView.findViewById(R.id.screen_mode_selector);
		screenModeSelector.setSelected(isAdvancedModeOn());
		screenModeSelector.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each click switches to the other mode and saves it.
				screenMode = isAdvancedModeOn() ? ScreenMode.NORMAL : ScreenMode.PRO;
				GlobalContext.get(GlobalContext.PREFS).updateCameraScreenMode(screenMode);
				screenModeSelector.setSelected(isAdvancedModeOn());
				onVisibiltyUpdate();
				// The views that also depend on their own preferences and on the camera are
				// refreshed by the screen.
				activity.showAvailableCameraFeatures();
				activity.updateGeoTaggingView();
				activity.restartIconVisibilityHandler();
			}
		});
	}

	/**
	 * Registers a view to be shown in the given mode
	 */
	public void registerView(ScreenMode mode, View view) {
		if (mode == ScreenMode.PRO) {
			proViews.add(view);
		} else {
			normalViews.add(view);
		}
	}

	/**
	 * Applies the current mode to the registered views: NORMAL views are shown, PRO views only in
	 * PRO mode.
	 */
	public void onVisibiltyUpdate() {
		for (View view : normalViews) {
			view.setVisibility(View.VISIBLE);
		}
		for (View view : proViews) {
			view.setVisibility(isAdvancedModeOn() ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns true in PRO mode
	 */
	public boolean isAdvancedModeOn() {
		return screenMode == ScreenMode.PRO;
	}
}

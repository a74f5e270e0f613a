package com.calnevik.magicpix.camera.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import com.calnevik.magicpix.R;
import com.calnevik.magicpix.camera.CameraFeatures;
import com.calnevik.magicpix.common.android.camera.CalnevikActivity;
import com.calnevik.magicpix.camera.mode.EffectMode;
import com.calnevik.magicpix.camera.mode.FocusMode;
import com.calnevik.magicpix.camera.mode.SceneMode;
import com.calnevik.magicpix.camera.mode.WhiteBalanceMode;
import com.calnevik.magicpix.global.GlobalContext;
import com.calnevik.magicpix.list.IconListViewAdapter;
import com.calnevik.magicpix.prefs.CameraSettingsPrefs;
import com.calnevik.magicpix.utils.AlertUtils;
import com.calnevik.magicpix.utils.StringMessages;

import java.util.ArrayList;
import java.util.List;

/**
 * Controls the camera mode view: scene, focus, white balance and effect modes
 *
 */
public class CameraModeController {

	private final CalnevikActivity activity;
	private ImageView cameraModeButton;
	private boolean isPopUpShowing;
	/**
	 * These indices fix both the order of the mode types in the first popup and the cases matched
	 * in onModeTypeSelect and onModeSelect.
	 */
	private static final int SCENE_MODE_POSITION = 0;
	private static final int FOCUS_MODE_POSITION = 1;
	private static final int WHITE_BALANCE_MODE_POSITION = 2;
	private static final int EFFECT_MODE_POSITION = 3;

	public CameraModeController(CalnevikActivity activity, View parentView) {

		this.activity = activity;
		cameraModeButton = (ImageView) parentView.findViewById(R.id.camera_mode_button);
		isPopUpShowing = false;
		cameraModeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The modes come from the camera, so nothing is shown before it is ready.
				if (GlobalContext.get(GlobalContext.CAMERA_FEATURES) == null) {
					AlertUtils.showShortToast(StringMessages
							.get(R.string.camera_not_ready));
				} else if (!isPopUpShowing) {
					showModeTypePopup();
				}
			}
		});
	}

	/**
	 * Shows the mode types, each with the icon of its saved mode
	 */
	private void showModeTypePopup() {
		CameraSettingsPrefs settings = GlobalContext.get(GlobalContext.PREFS)
				.getCameraSettings();
		List<Integer> typeIcons = new ArrayList<Integer>();
		typeIcons.add(SCENE_MODE_POSITION, settings.getSceneMode().getIconId());
		typeIcons.add(FOCUS_MODE_POSITION, settings.getFocusMode().getIconId());
		typeIcons.add(WHITE_BALANCE_MODE_POSITION, settings.getWhiteBalanceMode()
				.getIconId());
		typeIcons.add(EFFECT_MODE_POSITION, settings.getEffectMode().getIconId());
		showPopup(typeIcons, new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View view,
					int position, long id) {
				((PopupWindow) listView.getTag()).dismiss();
				onModeTypeSelect(position);
			}
		});
	}

	/**
	 * Shows the modes of the selected type that the camera supports
	 */
	private void onModeTypeSelect(final int modeType) {
		final List<Object> modes = new ArrayList<Object>();
		final List<Integer> modeIcons = new ArrayList<Integer>();
		switch (modeType) {
		case SCENE_MODE_POSITION:
			for (SceneMode mode : SceneMode.getAvailableModes()) {
				modes.add(mode);
				modeIcons.add(mode.getIconId());
			}
			break;
		case FOCUS_MODE_POSITION:
			for (FocusMode mode : FocusMode.getAvailableModes()) {
				modes.add(mode);
				modeIcons.add(mode.getIconId());
			}
			break;
		case WHITE_BALANCE_MODE_POSITION:
			for (WhiteBalanceMode mode : WhiteBalanceMode.getAvailableModes()) {
				modes.add(mode);
				modeIcons.add(mode.getIconId());
			}
			break;
		case EFFECT_MODE_POSITION:
			for (EffectMode mode : EffectMode.getAvailableModes()) {
				modes.add(mode);
				modeIcons.add(mode.getIconId());
			}
			break;
		}
		if (modes.isEmpty()) {
			AlertUtils.showShortToast(StringMessages.get(R.string.no_camera_mode_available));
		} else {
			showPopup(modeIcons, new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> listView, View view,
						int position, long id) {
					((PopupWindow) listView.getTag()).dismiss();
					onModeSelect(modeType, modes.get(position));
				}
			});
		}
	}

	/**
	 * Saves the selected mode and applies it to the camera. CameraFeatures also resets, in params
	 * and prefs, the modes the selected one excludes.
	 */
	private void onModeSelect(int modeType, Object mode) {
		CameraFeatures features = GlobalContext.get(GlobalContext.CAMERA_FEATURES);
		CameraSettingsPrefs settings = GlobalContext.get(GlobalContext.PREFS)
				.getCameraSettings();
		switch (modeType) {
		case SCENE_MODE_POSITION:
			settings.saveSceneMode((SceneMode) mode);
			features.updateSceneMode((SceneMode) mode);
			break;
		case FOCUS_MODE_POSITION:
			settings.saveFocusMode((FocusMode) mode);
			features.updateFocusMode((FocusMode) mode);
			break;
		case WHITE_BALANCE_MODE_POSITION:
			settings.saveWhiteBalanceMode((WhiteBalanceMode) mode);
			features.updateWhiteBalance((WhiteBalanceMode) mode);
			break;
		case EFFECT_MODE_POSITION:
			settings.saveEffectMode((EffectMode) mode);
			features.updateColorEffect((EffectMode) mode);
			break;
		}
		activity.getFragment().reloadCameraParams(features.getParams());
		// The scene mode may have turned HDR on or off.
		activity.updateHDRModeButton();
	}

	private void showPopup(List<Integer> modeIcons, OnItemClickListener onClickListener) {
		isPopUpShowing = true;
		final PopupWindow popupWindow = new PopupWindow(activity);
		final LayoutInflater layoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View inflatedView = layoutInflater.inflate(
				R.layout.fragment_list_popup,
				(ViewGroup) cameraModeButton.getParent(), false);
		final ListView listView = (ListView) inflatedView
				.findViewById(R.id.list_popup);
		// Item click listeners dismiss the popup through the list's tag.
		listView.setTag(popupWindow);
		// All icons are taken to be the size of the first one.
		int popUpWidth = (int) (1.25f * activity.getResources()
				.getDrawable(modeIcons.get(0)).getIntrinsicWidth());
		int popUpHeight = (int) (1.35f * activity.getResources()
				.getDrawable(modeIcons.get(0)).getIntrinsicHeight())
				* modeIcons.size();
		IconListViewAdapter listAdapter = new IconListViewAdapter(activity,
				R.layout.fragment_list_popup_row, listView, modeIcons,
				onClickListener);
		listView.setAdapter(listAdapter);
		popupWindow.setFocusable(true);
		popupWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				isPopUpShowing = false;
			}
		});
		popupWindow.setWidth(popUpWidth);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setContentView(inflatedView);
		// The negative offset places the drop-down above the anchor rather than below it.
		popupWindow.showAsDropDown(cameraModeButton, 0,
				-(popUpHeight + cameraModeButton.getHeight()));
		popupWindow.setOutsideTouchable(true);
	}

	/**
	 * Returns the boolean to denote if a camera mode popup is showing
	 */
	public boolean isPopUpShowing() {
		return isPopUpShowing;
	}
}

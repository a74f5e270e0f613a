/*
 * Offers extra camera features from an icon button. A tap opens a popup with two icons, one for
 * exposure compensation and one for the histogram. The exposure choice opens a dialog whose seek
 * bar maps 0 to (max - min) onto the camera's compensation range. Each change is pushed to the
 * camera parameters through the activity's fragment. The histogram choice flips a saved preference
 * and clears the histogram view when turning it off. The popup flag is set on open and cleared on
 * dismiss. It blocks a second popup and is available to callers.
 */
package com.calnevik.magicpix.camera.controller;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.calnevik.magicpix.R;
import com.calnevik.magicpix.camera.CameraFeatures;
import com.calnevik.magicpix.common.android.camera.CalnevikActivity;
import com.calnevik.magicpix.global.GlobalContext;
import com.calnevik.magicpix.list.IconListViewAdapter;
import com.calnevik.magicpix.utils.AlertUtils;
import com.calnevik.magicpix.utils.StringMessages;

import java.util.ArrayList;
import java.util.List;

/**
 * Controls extra feature view
 * 
 */
public class ExtraFeatureController {

	private final CalnevikActivity activity;
	private ImageView extraFeatures;
	private boolean isPopUpShowing;
	/**
	 * These positions must match the order in which icons are added to featureIcons and the cases
	 * in onItemSelect.
	 */
	private static final int EXPOSURE_VIEW_POSITION = 0;
	private static final int HISTOGRAM_VIEW_POSITION = 1;

	public ExtraFeatureController(CalnevikActivity activity, View parentView) {

		this.activity = activity;
		extraFeatures = (ImageView) parentView.findViewById(R.id.extra_features);
		isPopUpShowing = false;
		// The icon list is built once and passed to every popup the button opens.
		final List<Integer> featureIcons = new ArrayList<Integer>();
		featureIcons.add(EXPOSURE_VIEW_POSITION, R.drawable.exposure_settings);
		featureIcons.add(HISTOGRAM_VIEW_POSITION, R.drawable.histogram);
		extraFeatures.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap while the popup is open does nothing.
				if (!isPopUpShowing) {
					showPopup(featureIcons);
				}
			}
		});
	}

	private void showPopup(List<Integer> modeIcons) {
		isPopUpShowing = true;
		final PopupWindow popupWindow = new PopupWindow(activity);
		final LayoutInflater layoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View inflatedView = layoutInflater.inflate(
				R.layout.fragment_list_popup,
				(ViewGroup) extraFeatures.getParent(), false);
		final ListView listView = (ListView) inflatedView
				.findViewById(R.id.list_popup);
		listView.setTag(popupWindow);
		// The width is 1.25 icon widths, taken from the first icon: a 48 px icon gives 60.
		int popUpWidth = (int) (1.25f * (modeIcons.isEmpty() ? 0 : activity
				.getResources().getDrawable(modeIcons.get(0)).getIntrinsicWidth()));
		// This estimates the popup height as 1.35 icon heights per row, cast before multiplying: a
		// 48 px icon gives 64 times 2 = 128. It only sets the offset that places the popup above
		// the button.
		int popUpHeight = (int) (1.35f * activity.getResources()
				.getDrawable(modeIcons.get(0)).getIntrinsicHeight())
				* modeIcons.size();
		OnItemClickListener onClickListener = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View view,
					int position, long id) {
				onItemSelect(position);
			}
		};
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
		// The negative y offset lifts the popup above the button by the estimated height plus the
		// button's height.
		popupWindow.showAsDropDown(extraFeatures, 0,
				-(popUpHeight + extraFeatures.getHeight()));
		popupWindow.setOutsideTouchable(true);
	}

	/**
	 * Handles selection of an item in the extra feature popup
	 */
	private void onItemSelect(int position) {
		switch (position) {
		case EXPOSURE_VIEW_POSITION:
			showExposureSettings();
			break;
		case HISTOGRAM_VIEW_POSITION:
			// The histogram setting is toggled by reading the saved value, inverting it and saving
			// it back.
			boolean histogramEnabled = GlobalContext.get(GlobalContext.PREFS)
					.getCameraSettings().isHistogramEnabled();
			histogramEnabled = !histogramEnabled;
			GlobalContext.get(GlobalContext.PREFS).getCameraSettings()
					.saveHistogramStatus(histogramEnabled);
			// Turning the histogram off also clears what the view already shows, while turning it
			// on only saves the setting.
			if(!histogramEnabled) {
				activity.getHistogramView().clearView();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows exposure setting view
	 */
	private void showExposureSettings() {

		// A missing entry means no camera features are available yet, so only a toast is shown.
		if (GlobalContext.get(GlobalContext.CAMERA_FEATURES) == null) {
			AlertUtils.showShortToast(StringMessages
					.get(R.string.camera_not_ready));
		} else if (GlobalContext.get(GlobalContext.CAMERA_FEATURES)
				.hasExposureCompensation()) {
			final CameraFeatures cameraFeatures = GlobalContext
					.get(GlobalContext.CAMERA_FEATURES);
			final int minExposureCompensation = cameraFeatures.getParams()
					.getMinExposureCompensation();
			final int maxExposureCompensation = cameraFeatures.getParams()
					.getMaxExposureCompensation();
			// Java integer division truncates toward zero, so min -3 and max 2 give -1 / 2 = 0.
			// The result only labels the middle of the bar.
			final int midExposureCompensation = (minExposureCompensation + maxExposureCompensation) / 2;
			final Dialog dialog = new Dialog(activity, R.style.Dialog_No_Border);
			LayoutInflater inflater = LayoutInflater.from(activity
					.getApplicationContext());
			View inflatedView = inflater.inflate(
					R.layout.exposure_settings_layout,
					(ViewGroup) extraFeatures.getParent(), false);
			final SeekBar settingsBar = (SeekBar) inflatedView
					.findViewById(R.id.exposure_settings_bar);
			// SeekBar progress cannot be negative, so the range is shifted by min. With min -12
			// and max 12, the bar's max is 24, and a current value of 0 sits at progress 12.
			settingsBar
					.setMax(maxExposureCompensation - minExposureCompensation);
			settingsBar.setProgress(cameraFeatures.getParams()
					.getExposureCompensation() - minExposureCompensation);
			settingsBar
					.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// Every progress change is mapped back by adding min, e.g. 15 - 12 =
							// 3, and the parameters are reloaded. This includes changes made by
							// the plus and minus buttons, not only drags.
							cameraFeatures.setExposureCompensation(progress
									+ minExposureCompensation);
							activity.getFragment().reloadCameraParams(
									cameraFeatures.getParams());
						}
					});
			final ImageView exposureMinus = (ImageView) inflatedView
					.findViewById(R.id.exposure_minus);
			exposureMinus.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Each press steps the bar by one, clamped at 0. The progress listener then
					// applies the new value to the camera.
					settingsBar.setProgress(settingsBar.getProgress() > 0 ? settingsBar
							.getProgress() - 1 : 0);
				}
			});
			final ImageView exposurePlus = (ImageView) inflatedView
					.findViewById(R.id.exposure_plus);
			exposurePlus.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Each press steps the bar by one, clamped at the bar's max, and the change
					// reaches the camera through the same listener.
					settingsBar
							.setProgress(settingsBar.getProgress() < settingsBar
									.getMax() ? settingsBar.getProgress() + 1
									: settingsBar.getMax());
				}
			});
			final TextView minExposure = (TextView) inflatedView
					.findViewById(R.id.min_exposure);
			minExposure.setText(String.valueOf(minExposureCompensation));
			final TextView midExposure = (TextView) inflatedView
					.findViewById(R.id.mid_exposure);
			midExposure.setText(String.valueOf(midExposureCompensation));
			final TextView maxExposure = (TextView) inflatedView
					.findViewById(R.id.max_exposure);
			maxExposure.setText(String.valueOf(maxExposureCompensation));
			dialog.setContentView(inflatedView);
			// A tap outside the dialog closes it. The values set so far stay applied, because each
			// change was applied as it happened.
			dialog.setCanceledOnTouchOutside(true);
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);//remove dialog background darker
			dialog.show();
		} else {
			// The camera reports no exposure compensation, so a toast is shown instead of the
			// dialog.
			AlertUtils.showToast(StringMessages
					.get(R.string.no_exposure_compensation));
		}
	}

	/**
	 * Returns the boolean to denote if extra feature popup is showing
	 */
	public boolean isPopUpShowing() {
		return isPopUpShowing;
	}
}

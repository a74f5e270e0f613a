/*
 * Runs a burst of automatic pictures from a button. A tap opens a popup of the counts from
 * ContinuousPictureModeCount in reversed order, or stops a burst that is running. Choosing a count
 * stores the mode, loads its value into pictureCounter and shows it on the button. Each later
 * onNextCount call decrements the counter and asks the activity for another picture until the
 * counter reaches zero, when stop resets the button. pause only shows a toast; cancel shows a
 * toast and stops. Both flags can be read through isRunning and isPopupShowing.
 */
package com.calnevik.magicpix.camera.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.calnevik.magicpix.R;
import com.calnevik.magicpix.common.android.camera.CalnevikActivity;
import com.calnevik.magicpix.camera.mode.ContinuousPictureModeCount;
import com.calnevik.magicpix.list.IconTextListViewAdapter;
import com.calnevik.magicpix.utils.AlertUtils;
import com.calnevik.magicpix.utils.StringMessages;

import java.util.Collections;
import java.util.List;

/**
 * Controls Continuous picture capture
 *
 */
public class ContinuousPictureController {

	private final CalnevikActivity activity;
	private TextView continuousPictureView;
	private ContinuousPictureModeCount contPicMode;
	/**
	 * -1 means no burst is loaded. start sets the chosen count and stop puts -1 back.
	 */
	private int pictureCounter = -1;
	private boolean isRunning;
	private boolean isPopUpShowing;

	public ContinuousPictureController(final CalnevikActivity activity, View parent) {

		this.activity = activity;
		continuousPictureView = (TextView) parent
				.findViewById(R.id.continuous_picture_mode_button);
		contPicMode = ContinuousPictureModeCount.getDefaultCount();
		continuousPictureView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap while idle opens the count popup, and a tap during a burst stops it at
				// once.
				if (!isRunning) {
					showPopup();
				} else {
					stop();
				}
			}
		});
		isRunning = false;
		isPopUpShowing = false;

	}

	/**
	 * Shows popup to select number of continuous pictures
	 */
	private void showPopup() {

		// The dismiss listener is the only place that clears this flag.
		isPopUpShowing = true;
		final List<String> displayStrings = ContinuousPictureModeCount
				.getAllCounts();
		// The list is reversed before it reaches the adapter. The click listener reads the same
		// list, so a row's position maps back to the text shown in that row.
		Collections.reverse(displayStrings);
		final int iconResourceId = R.drawable.continuous_image;
		final PopupWindow popupWindow = new PopupWindow(activity);
		final LayoutInflater layoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View inflatedView = layoutInflater.inflate(
				R.layout.fragment_list_popup,
				(ViewGroup) continuousPictureView.getParent(), false);
		// The width is 1.85 times the icon width, e.g. a 48 px icon gives (int) 88.8 = 88.
		int popUpWidth = (int) (1.85f * activity.getResources()
				.getDrawable(iconResourceId).getIntrinsicWidth());
		OnItemClickListener onClickListener = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View view,
					int position, long id) {
				popupWindow.dismiss();
				// The chosen row's text is turned back into a mode with fromName, then the burst
				// starts.
				contPicMode = ContinuousPictureModeCount.fromName(displayStrings
						.get(position));
				start();
			}
		};
		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				isPopUpShowing = false;
			}
		});
		ListView listView = (ListView) inflatedView
				.findViewById(R.id.list_popup);
		IconTextListViewAdapter listAdapter = new IconTextListViewAdapter(
				activity, R.layout.text_icon_list_row, listView,
				displayStrings, iconResourceId, onClickListener);
		listView.setAdapter(listAdapter);
		popupWindow.setFocusable(true);
		popupWindow.setWidth(popUpWidth);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setContentView(inflatedView);
		// A positive offset places this popup below the button, lowered by a quarter of the
		// button's height.
		popupWindow.showAsDropDown(continuousPictureView, 0,
				continuousPictureView.getHeight() / 4);
		popupWindow.setOutsideTouchable(true);
	}

	/**
	 * Notifies that continuous picture mode is paused
	 */
	public void pause() {
		AlertUtils.showShortToast(StringMessages
				.get(R.string.cont_pic_mode_paused));
	}
	
	/**
	 * Cancels the continuous picture
	 */
	public void cancel() {
		AlertUtils.showShortToast(StringMessages
				.get(R.string.cont_pic_mode_cancelled));
		stop();
	}

	/**
	 * Starts continuous picture mode
	 */
	private void start() {

		isRunning = true;
		// The counter starts at the full count. With a count of 3, onNextCount takes a picture at
		// 2 and at 1 and stops at 0, so it triggers two pictures.
		pictureCounter = contPicMode.getValue();
		// The count is joined directly in front of the localized message, with nothing added
		// between them.
		AlertUtils.showShortToast(pictureCounter + StringMessages.get(R.string.pic_will_be_taken));
		continuousPictureView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.continuous_image_selected, 0);
		continuousPictureView.setText(String.valueOf(pictureCounter));
	}

	/**
	 * Stops continuous picture mode
	 */
	private void stop() {
		
		isRunning = false;
		continuousPictureView.setText("");
		continuousPictureView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.continuous_image, 0);
		// After this reset, a stray onNextCount drops the counter to -2, calls stop again and
		// returns false.
		pictureCounter = -1;

	}

	/**
	 * Takes next picture of the burst and updates the icon
	 * @return returns false if next auto capture is not possible and also stops capture at that state 
	 */
	public boolean onNextCount() {
		boolean success = false;
		// The counter is decremented before the test, so it is the count left after this picture
		// that decides whether one is taken.
		pictureCounter--;
		if (pictureCounter > 0) {
			success = true;
			continuousPictureView.setText(String.valueOf(pictureCounter));
			activity.takePicture();
		} else {
			stop();
		}
		return success;
	}
	
	/**
	 * Returns the boolean to denote if burst shot mode is running
	 */
	public boolean isRunning() {
		return isRunning;
	}
	
	/**
	 * Returns the boolean to denote if popup is showing
	 */
	public boolean isPopupShowing() {
		return isPopUpShowing;
	}

}

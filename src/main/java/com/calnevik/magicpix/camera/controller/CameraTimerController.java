/*
 * Runs a camera self-timer from one text view. A tap while idle opens a popup offering 15, 10 and
 * 5 seconds, and a tap during a countdown cancels it. Picking a row maps its position to a
 * duration and starts a CountDownTimer. The timer writes the remaining whole seconds into the view
 * on each tick. When it finishes, it resets the view and asks the activity to press the shutter.
 * isTimerRunning reports true while either the popup flag or the countdown flag is set.
 */
package com.calnevik.magicpix.camera.controller;

import android.content.Context;
import android.os.CountDownTimer;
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
import com.calnevik.magicpix.list.IconTextListViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Controls camera timer work
 *
 */
public class CameraTimerController {

	private TextView timerView;
	private CountDownTimer timer;
	private final CalnevikActivity activity;
	private boolean isTimerPopUpShowing;
	private boolean isTimerInProgress;
	private static final String FIFTEEN = "15";
	private static final String TEN = "10";
	private static final String FIVE = "5";
	/**
	 * Each duration carries 300 ms on top of the whole seconds. The first onTick comes right after
	 * start, so it shows 15 (about 15290 / 1000 = 15 with integer division) rather than 14.
	 */
	private static final int FIFTEEN_SEC_MILLIS = 15300;
	private static final int TEN_SEC_MILLIS = 10300;
	private static final int FIVE_SEC_MILLIS = 5300;
	/**
	 * These positions must match the order in which showTimerPopup adds the labels and the cases
	 * in getTimerMillis.
	 */
	private static final int FIFTEEN_SEC_POS = 0;
	private static final int TEN_SEC_POS = 1;
	private static final int FIVE_SEC_POS = 2;
	private static final int ONE_SECOND = 1000;

	public CameraTimerController(CalnevikActivity activity, View parent) {

		this.activity = activity;
		timerView = (TextView) parent.findViewById(R.id.timer_view);
		isTimerInProgress = false;
		isTimerPopUpShowing = false;
		// One listener toggles between the two states, decided by isTimerInProgress.
		timerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isTimerInProgress) {
					showTimerPopup();
				} else {
					cancelTimer();
				}
			}
		});
	}

	/**
	 * Shows popup to select timer timing
	 */
	private void showTimerPopup() {

		// The dismiss listener is the only place that clears this flag, so isTimerRunning stays
		// true for as long as the popup is open.
		isTimerPopUpShowing = true;
		final PopupWindow popupWindow = new PopupWindow(activity);
		final LayoutInflater layoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View inflatedView = layoutInflater.inflate(
				R.layout.fragment_list_popup, (ViewGroup) timerView.getParent(),
				false);
		List<String> items = new ArrayList<String>();
		items.add(FIFTEEN_SEC_POS, FIFTEEN);
		items.add(TEN_SEC_POS, TEN);
		items.add(FIVE_SEC_POS, FIVE);
		int clockIconId = R.drawable.clock_icon;
		// This estimates the popup height as 1.35 icon heights per row. The cast happens before
		// multiplying by the row count: a 48 px icon gives (int) 64.8 = 64, times 3 = 192. It is
		// used only for the vertical offset below.
		int popUpHeight = (int) (1.35f
				* activity.getResources().getDrawable(clockIconId)
						.getIntrinsicHeight()) * items.size();
		int popUpWidth = (int) (1.85f * activity.getResources()
				.getDrawable(clockIconId).getIntrinsicWidth());
		OnItemClickListener onClickListener = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View view,
					int position, long id) {
				// Dismissing lets the dismiss listener clear the popup flag, and startTimer then
				// sets the countdown flag.
				popupWindow.dismiss();
				int timerMillis = getTimerMillis(position);
				startTimer(timerMillis);
			}
		};
		ListView listView = (ListView) inflatedView
				.findViewById(R.id.list_popup);
		IconTextListViewAdapter listAdapter = new IconTextListViewAdapter(
				activity, R.layout.text_icon_list_row, listView, items,
				clockIconId, onClickListener);
		listView.setAdapter(listAdapter);

		popupWindow.setFocusable(true);
		popupWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				isTimerPopUpShowing = false;
			}
		});
		popupWindow.setWidth(popUpWidth);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setContentView(inflatedView);
		// The negative y offset lifts the popup from below the anchor to above it, by the
		// estimated height plus the anchor's own height.
		popupWindow.showAsDropDown(timerView, 0,
				-(popUpHeight + timerView.getHeight()));
		popupWindow.setOutsideTouchable(true);

	}

	/**
	 * Returns the timer millis for the selected popup position
	 */
	private int getTimerMillis(int position) {
		// Any position other than the three known ones falls back to ten seconds.
		int timerMillis = TEN_SEC_MILLIS;
		switch (position) {
		case FIFTEEN_SEC_POS:
			timerMillis = FIFTEEN_SEC_MILLIS;
			break;
		case TEN_SEC_POS:
			timerMillis = TEN_SEC_MILLIS;
			break;
		case FIVE_SEC_POS:
			timerMillis = FIVE_SEC_MILLIS;
			break;
		}
		return timerMillis;
	}

	/**
	 * Starts the timer and takes picture when timer completes
	 */
	private void startTimer(int timerMillis) {

		// The flag is set before the countdown starts, so the next tap on the view cancels instead
		// of reopening the popup.
		isTimerInProgress = true;
		activity.onTimerStart();
		timerView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.clock_icon_on, 0);
		timer = new CountDownTimer(timerMillis, ONE_SECOND) {

			public void onTick(long millisUntilFinished) {
				// Integer division truncates, so 9700 ms left shows as 9.
				timerView.setText(String.valueOf(millisUntilFinished
						/ ONE_SECOND));
			}

			@Override
			public void onFinish() {
				// The view and flag are reset before the shutter call, so the controller is
				// already idle when the picture is taken.
				cancelTimer();
				activity.onShutterButtonPress();
			}
		}.start();

	}

	/**
	 * Cancels the timer
	 */
	public void cancelTimer() {
		// With no countdown, this is a no-op. Once a countdown has started, only this method
		// clears isTimerInProgress.
		if (timer != null) {
			timer.cancel();
			timer = null;
			timerView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.clock_icon, 0);
			timerView.setText("");
			isTimerInProgress = false;
		}
	}

	/**
	 * Returns the boolean to denote if camera timer is running or timer-popup
	 * is showing
	 */
	public boolean isTimerRunning() {
		return isTimerInProgress || isTimerPopUpShowing;
	}

}

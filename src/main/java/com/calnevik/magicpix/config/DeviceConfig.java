package com.calnevik.magicpix.config;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Facts about the device and its screen.
 */
public class DeviceConfig {
	/**
	 * Screen size in pixels as seen in portrait, read once when this object is made: the width is
	 * the shorter side and the height the longer, whatever the orientation was then.
	 */
	public final int screenWidth;
	public final int screenHeight;

	private final Context context;

	public DeviceConfig(Context context) {
		this.context = context;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		screenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
		screenHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * The HDR scene mode value exists from Android 4.2 on.
	 */
	public boolean isHDRModeSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	/**
	 * A Configuration.ORIENTATION_* value, read at each call.
	 */
	public int getCurrentScreenOrientation() {
		return context.getResources().getConfiguration().orientation;
	}

	/**
	 * True for small and normal screens (handsets), false for large and xlarge (tablets).
	 */
	public boolean isNormalScreenOrLess() {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size <= Configuration.SCREENLAYOUT_SIZE_NORMAL;
	}
}

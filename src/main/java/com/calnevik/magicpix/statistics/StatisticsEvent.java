/*
 * The constants name the events passed to Statistics.recordEvent. The string fields are the keys
 * callers put in that call's parameter map, for example FLASH_MODE mapped to the chosen mode.
 */
package com.calnevik.magicpix.statistics;

public enum StatisticsEvent {
	INSTALL_METRICS,
	CAPTURED_IMAGE,
	CAPTURED_VIDEO,
	WEAR_CLICK_EVENT,
	SPEECH_INPUT_EVENT;

	public static final String IS_GEO_TAG_ENABLED    = "GeoTag";
	public static final String FLASH_MODE            = "FlashMode";
	public static final String CAMERA_MODE           = "CameraMode";
	public static final String OS                    = "OS";
	public static final String DEVICE_MODEL          = "DeviceModel";
	public static final String DEVICE_MANUFACTURER   = "DeviceManufacturer";
	public static final String CLICKED_ITEM          = "ClickedItem";
	public static final String INPUT_SPEECH          = "InputSpeech";
	public static final String ORIENTATION           = "orientation";
}

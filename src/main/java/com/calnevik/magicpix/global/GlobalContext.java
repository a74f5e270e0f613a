package com.calnevik.magicpix.global;

import android.content.Context;

import com.calnevik.magicpix.camera.CameraFeatures;
import com.calnevik.magicpix.config.DeviceConfig;
import com.calnevik.magicpix.prefs.Preference;
import com.calnevik.magicpix.statistics.Statistics;
import com.calnevik.magicpix.topics.Topics;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide registry of the shared services. Values are stored by key name; binding a key
 * again replaces its value. Nothing is persisted.
 */
public final class GlobalContext {

	public static final TypedKey<Context> APP_CONTEXT = new TypedKey<Context>("app.context");
	public static final TypedKey<Preference> PREFS = new TypedKey<Preference>("prefs");
	public static final TypedKey<DeviceConfig> DEVICE_CONFIG = new TypedKey<DeviceConfig>("device.config");
	public static final TypedKey<Statistics> STATISTICS = new TypedKey<Statistics>("statistics");
	public static final TypedKey<Topics> TOPICS = new TypedKey<Topics>("topics");
	public static final TypedKey<GlobalRunTimeConfig> RUN_TIME_CONFIG = new TypedKey<GlobalRunTimeConfig>("run.time.config");
	public static final TypedKey<CameraFeatures> CAMERA_FEATURES = new TypedKey<CameraFeatures>("camera.features");
	public static final TypedKey<Boolean> IS_TUTORIAL_SHOWN = new TypedKey<Boolean>("is.tutorial.shown");

	private static final Map<String, Object> values = new HashMap<String, Object>();

	private GlobalContext() {
	}

	public static synchronized <T> void bind(TypedKey<T> key, T value) {
		values.put(key.getName(), value);
	}

	/**
	 * Null while the key is unbound, and for every key after onExit. The cast holds because bind
	 * only accepts a value of the key's type.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized <T> T get(TypedKey<T> key) {
		return (T) values.get(key.getName());
	}

	/**
	 * An unbound key reads as false.
	 */
	public static boolean getBoolean(TypedKey<Boolean> key) {
		Boolean value = get(key);
		return value != null && value;
	}

	public static Context getContext() {
		return get(APP_CONTEXT);
	}

	/**
	 * Drops every binding, so getContext returns null until the services are bound again.
	 */
	public static synchronized void onExit() {
		values.clear();
	}
}

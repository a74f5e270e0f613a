/*
 * Static hooks that rebind GlobalContext entries from an activity and clear them on exit. Each
 * onActivityCreate call constructs new Preference, DeviceConfig, Statistics and
 * GlobalRunTimeConfig instances rather than reusing the ones already bound.
 */
package com.calnevik.magicpix.global;

import android.app.Activity;

import com.calnevik.magicpix.config.AppConfig;
import com.calnevik.magicpix.config.DeviceConfig;
import com.calnevik.magicpix.prefs.Preference;
import com.calnevik.magicpix.statistics.Statistics;
import com.calnevik.magicpix.topics.Topics;

public class GlobalContextConfigurator {

	public static void onActivityCreate(Activity act){
		// Binds the same keys as CalnevikApplication.onCreate, but with the activity in place of
		// the application context.
		GlobalContext.bind(GlobalContext.APP_CONTEXT, act);
		GlobalContext.bind(GlobalContext.PREFS, new Preference(act));
		GlobalContext.bind(GlobalContext.DEVICE_CONFIG, new DeviceConfig(act));
		GlobalContext.bind(GlobalContext.STATISTICS, new Statistics(act, AppConfig.SERVER_ENV.flurryKey));
		GlobalContext.bind(GlobalContext.TOPICS, Topics.INSTANCE);
		GlobalContext.bind(GlobalContext.RUN_TIME_CONFIG, new GlobalRunTimeConfig());
	}
	
	/**
	 * Exit handling is delegated entirely to GlobalContext.onExit.
	 */
	public static void onAppExit(){
		GlobalContext.onExit();
	}
}

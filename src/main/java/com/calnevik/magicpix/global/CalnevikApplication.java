/*
 * Registers app-wide objects in GlobalContext when the process starts, before any activity runs:
 * the application context, preferences, device config, statistics, the Topics singleton and a
 * fresh GlobalRunTimeConfig. Activities read them back with GlobalContext.get.
 */
package com.calnevik.magicpix.global;

import android.app.Application;

import com.calnevik.magicpix.config.AppConfig;
import com.calnevik.magicpix.config.DeviceConfig;
import com.calnevik.magicpix.prefs.Preference;
import com.calnevik.magicpix.statistics.Statistics;
import com.calnevik.magicpix.topics.Topics;

public class CalnevikApplication extends Application {
	
	@Override
	public void onCreate() {
		super.onCreate();
		GlobalContext.bind(GlobalContext.APP_CONTEXT, getApplicationContext());
		GlobalContext.bind(GlobalContext.PREFS, new Preference(getApplicationContext()));
		GlobalContext.bind(GlobalContext.DEVICE_CONFIG, new DeviceConfig(getApplicationContext()));
		// Statistics takes its key from the server environment selected in AppConfig.
		GlobalContext.bind(GlobalContext.STATISTICS, new Statistics(getApplicationContext(), AppConfig.SERVER_ENV.flurryKey));
		GlobalContext.bind(GlobalContext.TOPICS, Topics.INSTANCE);
		GlobalContext.bind(GlobalContext.RUN_TIME_CONFIG, new GlobalRunTimeConfig());
	}
}

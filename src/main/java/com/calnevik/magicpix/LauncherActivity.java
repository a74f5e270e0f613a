/*
 * Starts the app. It marks the running variant as MAGICPIX_PRO, initializes the Facebook SDK and
 * the global context, and binds a Statistics instance. It then opens CalnevikActivity and finishes
 * itself once that activity returns. On start it forwards onStart to statistics, and on a fresh
 * install it records device metrics before calling the install hook. On resume it turns on
 * Facebook app-event logging and reports any exception from that through statistics.
 */
package com.calnevik.magicpix;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.calnevik.magicpix.common.android.apps.AndroidApp;
import com.calnevik.magicpix.common.android.apps.AndroidApps;
import com.calnevik.magicpix.config.AppConfig;
import com.calnevik.magicpix.common.android.camera.CalnevikActivity;
import com.calnevik.magicpix.global.GlobalContext;
import com.calnevik.magicpix.global.GlobalContextConfigurator;
import com.calnevik.magicpix.prefs.Preference;
import com.calnevik.magicpix.statistics.Statistics;
import com.calnevik.magicpix.statistics.StatisticsEvent;

import java.util.HashMap;
import java.util.Map;

public class LauncherActivity extends Activity {

    private static final int REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before any AndroidApps check because it builds the excluded-feature map;
        // for MAGICPIX_PRO the excluded list is empty, so every feature id passes.
        AndroidApps.setCurrentApp(AndroidApp.MAGICPIX_PRO);
        FacebookSdk.sdkInitialize(getApplicationContext());
        GlobalContextConfigurator.onActivityCreate(this);
        // It is bound here so that onStart and onResume, which follow onCreate, find it under the
        // same key.
        GlobalContext.bind(GlobalContext.STATISTICS, new Statistics(this, AppConfig.SERVER_ENV.flurryKey));
        setContentView(R.layout.activity_launcher);
        startActivityForResult(new Intent(this, CalnevikActivity.class), REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from the launched activity ends the launcher, whatever its resultCode, so
        // back navigation does not land on this screen again.
        if (requestCode == REQUEST_CODE) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            AppEventsLogger.activateApp(getApplicationContext(), getString(R.string.facebook_app_id));
        } catch (Exception e) {
            if (GlobalContext.get(GlobalContext.STATISTICS) != null) {
                GlobalContext.get(GlobalContext.STATISTICS).recordError("Failed to log app in facebook", e.getMessage(), "");
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (GlobalContext.get(GlobalContext.STATISTICS) != null) {
            GlobalContext.get(GlobalContext.STATISTICS).onStart();
        }
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        // Metrics are recorded before prefs.onInstall(), so they go out once per fresh install,
        // provided onInstall changes what isFreshInstall reports.
        if (prefs != null && prefs.isFreshInstall()) {
            collectUserConfigStats();
            prefs.onInstall();
        }
    }

    private void collectUserConfigStats() {
        // This relies on the binding made in onCreate, because the lookup result is used without a
        // null check.
        Statistics stats = GlobalContext.get(GlobalContext.STATISTICS);
        Map<String, String> params = new HashMap<>();

        params.put("OS", Build.VERSION.RELEASE);
        params.put("DeviceModel", Build.MODEL);
        params.put("DeviceManufacturer", Build.MANUFACTURER);
        stats.recordEvent(StatisticsEvent.INSTALL_METRICS, params);
    }
}

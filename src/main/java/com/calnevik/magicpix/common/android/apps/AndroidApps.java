/*
 * Holds which app variant is running and, for each variant, a list of excluded integer feature
 * ids, and answers whether a feature may be used. setCurrentApp must be called first, because both
 * checks read the static CURRENT_APP and the map it rebuilds. For an excluded id, isSupported
 * either launches the com.calnevik.magicpix package or shows a buy-pro dialog whose title and text
 * depend on the id; isSupportedCheck answers with no UI. getGooglePlayUrl chooses a market-scheme
 * or web URL prefix depending on whether some installed activity can open market links.
 */
package com.calnevik.magicpix.common.android.apps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import com.calnevik.magicpix.common.android.R;
import com.calnevik.magicpix.utils.AlertUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks the current app and the features each app excludes.
 */
public class AndroidApps {

    /**
     * This is static and shared by all callers. It is null until setCurrentApp runs, and while it
     * is null the map lookups find no entry, so both checks return false.
     */
    public static AndroidApp CURRENT_APP;

    /**
     * Maps a variant to the feature ids it lacks; a variant with no entry gets false from both
     * checks and no UI.
     */
    private static Map<AndroidApp, List<Integer>> excludedfeatureMap = new HashMap<>();

    public static void setCurrentApp(AndroidApp currentApp) {
        CURRENT_APP = currentApp;
        // The map is rebuilt on every call, and put replaces each variant's list, so repeated
        // calls leave the same two entries.
        loadFeatureMap();
    }

    private static void loadFeatureMap() {
        // This list is empty, so for MAGICPIX_PRO every id passes the contains test.
        List<Integer> magicPixProFeaturesExcluded = new ArrayList<>();
        excludedfeatureMap.put(AndroidApp.MAGICPIX_PRO, magicPixProFeaturesExcluded);

        List<Integer> magicPixExcludedFeatures = new ArrayList<>();
        // MAGICPIX excludes ids 0 through 6, which are exactly the ids that getDialogTitle and
        // getDialogText have cases for.
        magicPixExcludedFeatures.add(0);
        magicPixExcludedFeatures.add(1);
        magicPixExcludedFeatures.add(2);
        magicPixExcludedFeatures.add(3);
        magicPixExcludedFeatures.add(4);
        magicPixExcludedFeatures.add(5);
        magicPixExcludedFeatures.add(6);
        excludedfeatureMap.put(AndroidApp.MAGICPIX, magicPixExcludedFeatures);

    }

    /**
     * Returns true only when the current app's list lacks the id. For an excluded id it also
     * launches the com.calnevik.magicpix package if it is installed, and otherwise shows the
     * buy-pro dialog; either way it returns false. An app with no map entry gets false and no UI.
     */
    public static boolean isSupported(final int featureId, View view, Context context) {
        boolean supportedFeature = false;
        // Example: with CURRENT_APP set to MAGICPIX and featureId 4, the list contains 4, so the
        // else branch runs and false is returned. With MAGICPIX_PRO the list is empty, so true is
        // returned and no UI is shown.
        if (excludedfeatureMap != null && excludedfeatureMap.get(CURRENT_APP) != null) {

            if (!excludedfeatureMap.get(CURRENT_APP).contains(featureId)) {
                supportedFeature = true;
            } else {

                String packageName = "com.calnevik.magicpix";

                // getLaunchIntentForPackage returns null when the package is not installed or has
                // no launcher activity, and that null selects the dialog branch.
                final Intent intent = context.getPackageManager()
                        .getLaunchIntentForPackage(packageName);

                if (intent != null) {
                    // We found the activity now start the activity
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // NEW_TASK is needed because context may not be an Activity, and the platform
                    // requires this flag to start an activity from a non-activity context.
                    context.startActivity(intent);
                } else {
                    Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW);
                    // For ids outside 0–6, both helpers return empty text.
                    String title = getDialogTitle(context, featureId);
                    CharSequence text = getDialogText(context, featureId);
                    AlertUtils.showBuyProVersionDialog(context, view, title, text, googlePlayIntent);
                }
                supportedFeature = false;
            }
        }
        return supportedFeature;
    }

    /**
     * Makes the same decision as isSupported with no side effects, so it needs no Context or View.
     */
    public static boolean isSupportedCheck(final int featureId) {
        if (excludedfeatureMap != null && excludedfeatureMap.get(CURRENT_APP) != null) {

            if (!excludedfeatureMap.get(AndroidApps.CURRENT_APP).contains(featureId)) {
                return true;
            }
        }

        return false;

    }

    /**
     * Uses getText so styled resource text is kept. Ids other than 0–6 match no case and leave the
     * empty default.
     */
    private static CharSequence getDialogText(Context context, int featureId) {
        CharSequence message = "";

        switch (featureId) {
            case 0:
                message = context.getText(R.string.chrome_cast_text);
                break;
            case 1:
                message = context.getText(R.string.voice_control_text);
                break;
            case 2:
                message = context.getText(R.string.burst_mode_text);
                break;
            case 3:
                message = context.getText(R.string.android_wear_text);
                break;
            case 4:
                message = context.getText(R.string.histogram_text);
                break;
            case 5:
                message = context.getText(R.string.exposure_text);
                break;
            case 6:
                message = context.getText(R.string.grid_lines_text);
                break;
        }

        return message;
    }

    /**
     * Mirrors getDialogText's id mapping but returns plain Strings from getString; unmatched ids
     * give the empty string.
     */
    private static String getDialogTitle(Context context, int featureId) {
        String title = "";

        switch (featureId) {
            case 0:
                title = context.getString(R.string.chrome_cast_title);
                break;
            case 1:
                title = context.getString(R.string.voice_control_title);
                break;
            case 2:
                title = context.getString(R.string.burst_mode_title);
                break;
            case 3:
                title = context.getString(R.string.android_wear_title);
                break;
            case 4:
                title = context.getString(R.string.histogram_title);
                break;
            case 5:
                title = context.getString(R.string.exposure_title);
                break;
            case 6:
                title = context.getString(R.string.grid_lines_title);
                break;
        }

        return title;
    }

    public static String getGooglePlayUrl(Context context) {
        // The probe URI is built from the package name of whichever app context is passed in.
        String id = context.getApplicationInfo().packageName;
        final PackageManager packageManager = context.getPackageManager();
        final Uri marketUri = Uri.parse("market://details?id=" + id);
        final Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);

        // The returned value is only a prefix ending in id=. A non-null resolveActivity result
        // means some installed activity handles the market scheme; otherwise the https store
        // prefix is returned.
        return marketIntent.resolveActivity(packageManager) != null ? "market://details?id="
                : "https://play.google.com/store/apps/details?id=";
    }

}

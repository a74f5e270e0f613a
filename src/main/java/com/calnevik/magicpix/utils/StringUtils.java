/*
 * Two formatting helpers: one turns dotted keys into uppercase, space-separated labels, the other
 * renders a float with one decimal place.
 */
package com.calnevik.magicpix.utils;

import java.text.DecimalFormat;
import java.util.Locale;

public class StringUtils {

    /**
     * "album.path" becomes "ALBUM PATH", using the device's default locale for the case change.
     */
    public static String formatFlurryParams(String params) {
        return params
                .replace(".", " ")
                .toUpperCase(Locale.getDefault());
    }

    public static String formatStaticInfoValue(float value) {
        // Pattern "0.0" keeps at least one integer digit and exactly one decimal, so 2.46f gives
        // "2.5" and 0.04f gives "0.0".
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        return decimalFormat.format(value);
    }
}

/*
 * Pairs each white-balance string with an icon and narrows the enum to the values reported by the
 * camera features in GlobalContext. fromMode maps a stored string back to a constant,
 * getAvailableModes builds the selectable list, and toString yields the raw string again.
 */
package com.calnevik.magicpix.camera.mode;

import com.calnevik.magicpix.common.android.R;
import com.calnevik.magicpix.global.GlobalContext;

import java.util.ArrayList;
import java.util.List;

public enum WhiteBalanceMode {
    /**
     * AUTO reuses the scene-mode auto drawable, not a white-balance icon of its own.
     */
    AUTO("auto", R.drawable.scene_mode_auto),
    CLOUDY_DAYLIGHT("cloudy-daylight", R.drawable.white_balance_cloudy_day_light),
    DAYLIGHT("daylight", R.drawable.white_balance_day_light),
    FLUORESCENT("fluorescent", R.drawable.white_balance_fluroscent),
    INCANDESCENT("incandescent", R.drawable.white_balance_incadescent),
    SHADE("shade", R.drawable.white_balance_shade),
    TWILIGHT("twilight", R.drawable.white_balance_twilight);

    private final String mode;
    private final int iconId;

    private WhiteBalanceMode(final String mode, final int iconId) {
        this.mode = mode;
        this.iconId = iconId;
    }

    public String getMode() {
        return mode;
    }

    public int getIconId() {
        return iconId;
    }

    public static WhiteBalanceMode getDefault() {
        return AUTO;
    }

    /**
     * Returns null for unknown or null input, so callers need to fall back, for example to
     * getDefault.
     */
    public static WhiteBalanceMode fromMode(final String mode) {
        for (WhiteBalanceMode e: values()) {
            if (e.mode.equals(mode)) {
                return e;
            }
        }
        return null;
    }

    public static List<WhiteBalanceMode> getAvailableModes() {
        List<String> supportedWhiteBalanceModes = GlobalContext.get(GlobalContext.CAMERA_FEATURES) == null
                ? null : GlobalContext.get(GlobalContext.CAMERA_FEATURES).getSupportedWhiteBalance();
        List<WhiteBalanceMode> result = new ArrayList<WhiteBalanceMode>();

        // Only strings with a constant are kept, in the camera's order. For example,
        // ["daylight","warm-fluorescent","auto"] gives [DAYLIGHT, AUTO], and a null or empty list
        // gives an empty result.
        if (supportedWhiteBalanceModes != null && !supportedWhiteBalanceModes.isEmpty()) {
            for (String supportedMode : supportedWhiteBalanceModes) {
                for (WhiteBalanceMode mode : values()) {
                    if (mode.getMode().equals(supportedMode)) {
                        result.add(mode);
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Prints the mode string, for example "cloudy-daylight" rather than CLOUDY_DAYLIGHT.
     */
    @Override
    public String toString() {
        return mode;
    }
}

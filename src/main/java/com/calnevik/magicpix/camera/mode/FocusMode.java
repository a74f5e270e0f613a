/*
 * Maps each focus-mode string to a drawable icon, and narrows the enum to the strings reported by
 * the camera features held in GlobalContext. fromMode turns a stored string back into a constant,
 * and getAvailableModes builds the list that can be offered for selection. toString returns the
 * same string, so a constant prints as its mode text.
 */
package com.calnevik.magicpix.camera.mode;

import com.calnevik.magicpix.common.android.R;
import com.calnevik.magicpix.global.GlobalContext;

import java.util.ArrayList;
import java.util.List;

public enum FocusMode {
    AUTO("auto", R.drawable.focus_mode_auto),
    MACRO("macro", R.drawable.focus_mode_macro),
    FIXED("fixed", R.drawable.focus_mode_fixed),
    INFINITY("infinity", R.drawable.focus_mode_infinity),
    CONTINUOUS_PICTURE("continuous-picture", R.drawable.focus_mode_continuous_picture),
    CONTINUOUS_VIDEO("continuous-video", R.drawable.focus_mode_continuous_video);

    private final String mode;
    private final int iconId;

    private FocusMode(final String mode, final int iconId) {
        this.mode = mode;
        this.iconId = iconId;
    }

    public String getMode() {
        return mode;
    }

    public int getIconId() {
        return iconId;
    }

    public static FocusMode getDefault() {
        return AUTO;
    }

    /**
     * Linear scan over values(). Unknown text returns null, and so does null input, because a
     * constant's mode never equals null; callers need a null check or getDefault as a fallback.
     */
    public static FocusMode fromMode(final String mode) {
        for (FocusMode e: values()) {
            if (e.mode.equals(mode)) {
                return e;
            }
        }
        return null;
    }

    public static List<FocusMode> getAvailableModes() {
        // A null features object and a null supported list both end in an empty result.
        List<String> supportedFocusModes = GlobalContext.get(GlobalContext.CAMERA_FEATURES) == null
                ? null : GlobalContext.get(GlobalContext.CAMERA_FEATURES).getSupportedFocusModes();
        
        List<FocusMode> result = new ArrayList<FocusMode>();

        // Result order follows the supported list, not declaration order, and strings without a
        // constant are skipped. For example, ["continuous-video","auto","edof"] gives
        // [CONTINUOUS_VIDEO, AUTO].
        if (supportedFocusModes != null && !supportedFocusModes.isEmpty()) {
            for(String supportedMode : supportedFocusModes) {
                for(FocusMode mode : FocusMode.values()) {
                    if (mode.getMode().equals(supportedMode)) {
                        result.add(mode);
                        break;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return mode;
    }

}

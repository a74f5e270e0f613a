/*
 * Maps each camera colour effect value to a mode and the icon the effect popup shows for it.
 * getAvailableModes turns the values the current camera lists into modes, and fromMode turns a
 * value string back into its mode.
 */
package com.calnevik.magicpix.camera.mode;

import com.calnevik.magicpix.common.android.R;
import com.calnevik.magicpix.global.GlobalContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The mode strings must equal the colour effect values the camera reports, because lookup and
 * filtering compare them exactly.
 */
public enum EffectMode {
    NONE("none", R.drawable.effect_mode_none),
    MONO("mono", R.drawable.effect_mode_mono),
    NEGATIVE("negative", R.drawable.effect_mode_negative),
    SOLARIZE("solarize", R.drawable.effect_mode_solarize),
    SEPIA("sepia", R.drawable.effect_mode_sepia),
    POSTERIZE("posterize", R.drawable.effect_mode_posterize),
    WHITEBOARD("whiteboard", R.drawable.effect_mode_whiteboard),
    BLACKBOARD("blackboard", R.drawable.effect_mode_blackboard),
    AQUA("aqua", R.drawable.effect_mode_aqua);

    private final String mode;
    private final int iconId;

    private EffectMode(final String mode, final int iconId) {
        this.mode = mode;
        this.iconId = iconId;
    }

    public String getMode() {
        return mode;
    }

    public int getIconId() {
        return iconId;
    }

    public static EffectMode getDefault() {
        return NONE;
    }

    /**
     * Null for a value that no mode has, and for null.
     */
    public static EffectMode fromMode(final String mode) {
        for (EffectMode e: values()) {
            if (e.mode.equals(mode)) {
                return e;
            }
        }
        return null;
    }

    /**
     * The modes come in the order the camera lists its values, not in declaration order. Values
     * that no mode has are skipped, and a value listed twice gives its mode twice. The list is
     * empty before the camera features are set or when the camera lists no effects.
     */
    public static List<EffectMode> getAvailableModes() {
        List<String> supportedEffectModes = GlobalContext.get(GlobalContext.CAMERA_FEATURES) == null
                ? null : GlobalContext.get(GlobalContext.CAMERA_FEATURES).getSupportedEffectModes();

        List<EffectMode> result = new ArrayList<EffectMode>();

        if (supportedEffectModes != null && !supportedEffectModes.isEmpty()) {
            for (String supportedMode : supportedEffectModes) {
                for (EffectMode mode : EffectMode.values()) {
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
     * Gives the camera value, not the constant name, so MONO prints as "mono".
     */
    @Override
    public String toString() {
        return mode;
    }
}

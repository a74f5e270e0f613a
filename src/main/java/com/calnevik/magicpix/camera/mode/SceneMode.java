/*
 * Pairs each scene-mode string with an icon and narrows the enum to the modes reported by the
 * camera features in GlobalContext. getAvailableModes also consults the device config, so HDR is
 * listed only when both the camera list and that config allow it. fromMode and toString convert
 * between constants and the same mode strings.
 */
package com.calnevik.magicpix.camera.mode;

import android.annotation.TargetApi;
import android.os.Build;

import com.calnevik.magicpix.common.android.R;
import com.calnevik.magicpix.global.GlobalContext;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public enum SceneMode {
    AUTO("auto", R.drawable.scene_mode_auto),
    HDR("hdr", R.drawable.scene_mode_hdr),
    ACTION("action", R.drawable.high_speed_mode),
    STEADYPHOTO("steadyphoto", R.drawable.scene_mode_steady_photo),
    BEACH("beach", R.drawable.scene_mode_beach),
    CANDLELIGHT("candlelight", R.drawable.scene_mode_candle_light),
    FIREWORKS("fireworks", R.drawable.scene_mode_fireworks),
    NIGHT("night", R.drawable.scene_mode_night),
    PARTY("party", R.drawable.scene_mode_party),
    SNOW("snow", R.drawable.scene_mode_snow),
    THEATRE("theatre", R.drawable.scene_mode_theatre),
    SUNSET("sunset", R.drawable.scene_mode_sunset);

    private final String mode;
    private final int iconId;

    private SceneMode(final String mode, final int iconId) {
        this.mode = mode;
        this.iconId = iconId;
    }

    public String getMode() {
        return mode;
    }

    public int getIconId() {
        return iconId;
    }

    /**
     * Returns null for any string without a matching constant, including null.
     */
    public static SceneMode fromMode(final String mode) {
        for (SceneMode e: values()) {
            if (e.mode.equals(mode)) {
                return e;
            }
        }
        return null;
    }

    public static SceneMode getDefault() {
        return AUTO;
    }

    public static List<SceneMode> getAvailableModes() {
        List<String> supportedSceneModes = GlobalContext.get(GlobalContext.CAMERA_FEATURES) == null
                ? null : GlobalContext.get(GlobalContext.CAMERA_FEATURES).getSupportedSceneModes();
        List<SceneMode> result = new ArrayList<SceneMode>();

        // When the supported list is null or empty, the result is empty and the device config is
        // never read.
        if (supportedSceneModes != null && !supportedSceneModes.isEmpty()) {
            for (String supportedMode : supportedSceneModes) {
                for (SceneMode mode : SceneMode.values()) {
                    // Order follows the camera's list, so the first mode the camera reports comes
                    // first in the result.
                    if (mode.getMode().equals(supportedMode)) {
                        result.add(mode);
                        break;
                    }
                }
            }

            // The DEVICE_CONFIG entry is used directly, without the null check applied to
            // CAMERA_FEATURES. For example, supported ["auto","hdr"] with HDR unsupported in that
            // config gives [AUTO].
            if (result.contains(HDR) && !GlobalContext.get(GlobalContext.DEVICE_CONFIG).isHDRModeSupported()) {
                result.remove(HDR);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return mode;
    }
}

package com.calnevik.common.com.calnevik.common.camera.mode;

import android.hardware.Camera;

import com.calnevik.magicpix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The mode strings must equal the flash values the camera reports, because filtering compares
 * them exactly. Each mode has its own icon, so fromIcon can map a popup row back to its mode.
 */
public enum FlashMode {
    FLASH_AUTO(Camera.Parameters.FLASH_MODE_AUTO, R.drawable.flash_auto),
    FLASH_ON(Camera.Parameters.FLASH_MODE_ON, R.drawable.flash_on),
    FLASH_OFF(Camera.Parameters.FLASH_MODE_OFF, R.drawable.flash_off),
    FLASH_TORCH(Camera.Parameters.FLASH_MODE_TORCH, R.drawable.flash_torch),
    FLASH_RED_EYE(Camera.Parameters.FLASH_MODE_RED_EYE, R.drawable.flash_red_eye);

    private final String mode;
    private final int iconId;

    private FlashMode(final String mode, final int iconId) {
        this.mode = mode;
        this.iconId = iconId;
    }

    public String getMode() {
        return mode;
    }

    public int getIconId() {
        return iconId;
    }

    public static FlashMode getDefault() {
        return FLASH_AUTO;
    }

    /**
     * Returns null for an unknown or null string.
     */
    public static FlashMode fromMode(final String mode) {
        for (FlashMode e : values()) {
            if (e.mode.equals(mode)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Maps a popup row's icon back to its mode; null for an icon of no mode.
     */
    public static FlashMode fromIcon(final int iconId) {
        for (FlashMode e : values()) {
            if (e.iconId == iconId) {
                return e;
            }
        }
        return null;
    }

    /**
     * The modes the camera lists that suit the capture mode, in declaration order. A picture uses
     * a flash that fires with the shot (auto, on, red-eye) or none; a video can only light its
     * scene with the torch, so it gets torch and off. Empty when the camera lists no flash modes.
     */
    public static List<FlashMode> getAvailableModes(final CaptureMode captureMode,
                                                    final List<String> supportedFlashModes) {
        List<FlashMode> result = new ArrayList<FlashMode>();
        if (supportedFlashModes != null) {
            for (FlashMode flashMode : values()) {
                boolean suitsCaptureMode = captureMode == CaptureMode.VIDEO
                        ? flashMode == FLASH_TORCH || flashMode == FLASH_OFF
                        : flashMode != FLASH_TORCH;
                if (suitsCaptureMode && supportedFlashModes.contains(flashMode.getMode())) {
                    result.add(flashMode);
                }
            }
        }
        return result;
    }
}

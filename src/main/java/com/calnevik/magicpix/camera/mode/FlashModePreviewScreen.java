package com.calnevik.magicpix.camera.mode;

import com.calnevik.magicpix.common.android.R;

/**
 * The flash mode icons of the camera preview screen's button. The mode strings equal the flash
 * values of the camera and of FlashMode, so a saved flash mode maps to its icon through fromMode.
 */
public enum FlashModePreviewScreen {
    FLASH_AUTO("auto", R.drawable.flash_auto_preview_screen),
    FLASH_ON("on", R.drawable.flash_on_preview_screen),
    FLASH_OFF("off", R.drawable.flash_off_preview_screen),
    FLASH_TORCH("torch", R.drawable.flash_torch_preview_screen),
    FLASH_RED_EYE("red-eye", R.drawable.flash_red_eye_preview_screen);

    private final String mode;
    private final int iconId;

    private FlashModePreviewScreen(final String mode, final int iconId) {
        this.mode = mode;
        this.iconId = iconId;
    }

    public int getIconId() {
        return iconId;
    }

    /**
     * Returns null for an unknown or null string.
     */
    public static FlashModePreviewScreen fromMode(final String mode) {
        for (FlashModePreviewScreen e: values()) {
            if (e.mode.equals(mode)) {
                return e;
            }
        }
        return null;
    }
}

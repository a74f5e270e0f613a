package com.calnevik.magicpix.camera.mode;

import com.calnevik.magicpix.common.android.R;

/**
 * The capture mode icons of the camera preview screen's button. The mode strings equal those of
 * CaptureMode, so a saved capture mode maps to its icon through fromMode.
 */
public enum CaptureModePreviewScreen {
    IMAGE("image", R.drawable.capture_mode_image_preview_screen),
    VIDEO("video", R.drawable.capture_mode_video_preview_screen);

    private final String mode;
    private final int iconId;

    private CaptureModePreviewScreen(final String mode, final int iconId) {
        this.mode = mode;
        this.iconId = iconId;
    }

    public int getIconId() {
        return iconId;
    }

    /**
     * Returns null for an unknown or null string.
     */
    public static CaptureModePreviewScreen fromMode(final String mode) {
        for (CaptureModePreviewScreen e: values()) {
            if (e.mode.equals(mode)) {
                return e;
            }
        }
        return null;
    }
}

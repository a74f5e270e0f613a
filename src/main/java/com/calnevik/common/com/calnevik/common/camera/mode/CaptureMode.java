package com.calnevik.common.com.calnevik.common.camera.mode;

import com.calnevik.magicpix.R;

/**
 * What the shutter does: take a picture or record a video. The mode strings are what the phone
 * stores and sends to the watch.
 */
public enum CaptureMode {
    IMAGE("image", R.drawable.capture_mode_image),
    VIDEO("video", R.drawable.capture_mode_video);

    private final String mode;
    private final int iconId;

    private CaptureMode(final String mode, final int iconId) {
        this.mode = mode;
        this.iconId = iconId;
    }

    public String getMode() {
        return mode;
    }

    public int getIconId() {
        return iconId;
    }

    public static CaptureMode getDefault() {
        return IMAGE;
    }

    /**
     * Returns null for an unknown or null string.
     */
    public static CaptureMode fromMode(final String mode) {
        for (CaptureMode e : values()) {
            if (e.mode.equals(mode)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Maps a popup row's icon back to its mode; null for an icon of no mode.
     */
    public static CaptureMode fromIcon(final int iconId) {
        for (CaptureMode e : values()) {
            if (e.iconId == iconId) {
                return e;
            }
        }
        return null;
    }
}

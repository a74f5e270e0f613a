/*
 * Names the two gallery destinations by display label. getAllOptions lists the labels in
 * declaration order, and byName maps a chosen label back to its constant.
 */
package com.calnevik.magicpix.camera.mode;

import java.util.ArrayList;
import java.util.List;

public enum GalleryMode {

    PHONE_GALLERY("Phone Gallery"),
    MAGICPIX_GALLERY("MagicPix Gallery");

    private final String name;

    private GalleryMode(final String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public static List<String> getAllOptions() {
        List<String> galleryOptions = new ArrayList<String>();
        for (GalleryMode mode : values()) {
            galleryOptions.add(mode.name);
        }
        return galleryOptions;
    }

    /**
     * The match is exact and case-sensitive on the label; an unknown or null label returns null.
     */
    public static GalleryMode byName(final String name) {
        for (GalleryMode mode : values()) {
            if (mode.name.equals(name)) {
                return mode;
            }
        }
        return null;
    }
}

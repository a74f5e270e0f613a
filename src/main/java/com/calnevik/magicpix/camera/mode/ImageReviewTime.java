package com.calnevik.magicpix.camera.mode;

import java.util.ArrayList;
import java.util.List;

/**
 * How long a taken picture stays on screen for review. The value is in milliseconds and is what
 * Preference stores; the name is the label shown in settings.
 */
public enum ImageReviewTime {

    ONE_SECOND(1000, "1 Second"),
    TWO_SECONDS(2000, "2 Seconds"),
    THREE_SECONDS(3000, "3 Seconds"),
    FIVE_SECONDS(5000, "5 Seconds");

    private final int value;
    private final String name;

    private ImageReviewTime(final int value, final String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static ImageReviewTime getDefaultMode() {
        return TWO_SECONDS;
    }

    /**
     * The labels in declaration order, in a new list.
     */
    public static List<String> getAllTimes() {
        List<String> times = new ArrayList<String>();
        for (ImageReviewTime time : values()) {
            times.add(time.name);
        }
        return times;
    }

    /**
     * Returns null for an unknown value.
     */
    public static ImageReviewTime byValue(final int value) {
        for (ImageReviewTime time : values()) {
            if (time.value == value) {
                return time;
            }
        }
        return null;
    }

    /**
     * Returns null for an unknown label.
     */
    public static ImageReviewTime byName(final String name) {
        for (ImageReviewTime time : values()) {
            if (time.name.equals(name)) {
                return time;
            }
        }
        return null;
    }
}

package com.calnevik.magicpix.camera.mode;

import java.util.ArrayList;
import java.util.List;

/**
 * The number of pictures a burst takes. The name is the label shown in the burst popup.
 */
public enum ContinuousPictureModeCount {

    THREE(3, "3"),
    FIVE(5, "5"),
    TEN(10, "10"),
    FIFTEEN(15, "15"),
    TWENTY(20, "20");

    private final int value;
    private final String name;

    private ContinuousPictureModeCount(final int value, final String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public static ContinuousPictureModeCount getDefaultCount() {
        return FIVE;
    }

    /**
     * The labels in ascending count order, in a new list the caller may reorder.
     */
    public static List<String> getAllCounts() {
        List<String> counts = new ArrayList<String>();
        for (ContinuousPictureModeCount count : values()) {
            counts.add(count.name);
        }
        return counts;
    }

    /**
     * Returns null for an unknown label.
     */
    public static ContinuousPictureModeCount fromName(final String name) {
        for (ContinuousPictureModeCount count : values()) {
            if (count.name.equals(name)) {
                return count;
            }
        }
        return null;
    }
}

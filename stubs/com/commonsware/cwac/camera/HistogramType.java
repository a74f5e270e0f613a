// Stand-in for the cwac-camera library's HistogramType: the two ways HistogramView draws a frame.
package com.commonsware.cwac.camera;

import java.util.ArrayList;
import java.util.List;

public enum HistogramType {
    LUMINANCE("Luminance"),
    RGB("RGB");

    private final String name;

    HistogramType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Display names of all types, in declaration order.
     */
    public static List<String> getAllTypes() {
        List<String> names = new ArrayList<String>();
        for (HistogramType type : values()) {
            names.add(type.getName());
        }
        return names;
    }

    /**
     * The type with the given display name; an unknown name gives RGB, HistogramView's default.
     */
    public static HistogramType fromName(String name) {
        for (HistogramType type : values()) {
            if (type.getName().equals(name)) {
                return type;
            }
        }
        return RGB;
    }
}

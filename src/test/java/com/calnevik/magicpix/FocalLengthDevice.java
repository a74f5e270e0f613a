package com.calnevik.magicpix;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * TestDevice whose cameras report a focal length, as a phone's cameras do (the host's shadowed
 * camera has none, and the camera screen shows it).
 */
@Implements(Camera.class)
public class FocalLengthDevice extends TestDevice {

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        parameters.set("focal-length", "4.2");
        return parameters;
    }
}

/*
 * Histogram overlay for the camera preview, whose on/off state and type come from the saved camera
 * settings in GlobalContext. It reports itself disabled while preferences are not loaded. When the
 * base class hits an out-of-bounds index, it clears its image size and redraws instead of failing.
 */
package com.calnevik.magicpix.camera;

import android.content.Context;
import android.util.AttributeSet;

import com.commonsware.cwac.camera.HistogramType;
import com.commonsware.cwac.camera.HistogramView;
import com.calnevik.magicpix.global.GlobalContext;

public class HistogramCameraView extends HistogramView {

    public HistogramCameraView(Context context) {
        super(context);
    }

    public HistogramCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HistogramCameraView(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean isHistogramEnabled() {
        return GlobalContext.get(GlobalContext.PREFS) == null ? false :
                GlobalContext.get(GlobalContext.PREFS).getCameraSettings().isHistogramEnabled();
    }

    @Override
    protected HistogramType getType() {
        return GlobalContext.get(GlobalContext.PREFS).getCameraSettings().getHistogramType();
    }

    @Override
    protected void onArrayIndexOutOfBoundsException() {
        clearView();
    }

    /**
     * Zeroes the stored image width and height and forces a redraw.
     */
    public void clearView() {
        mImageHeight = 0;
        mImageWidth = 0;
        invalidate();
    }
}

package com.calnevik.magicpix.widget;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.calnevik.magicpix.R;
import com.calnevik.magicpix.camera.CameraFeatures;
import com.calnevik.magicpix.camera.controller.AutoFocusController;
import com.calnevik.magicpix.common.android.camera.CalnevikActivity;
import com.calnevik.magicpix.global.GlobalContext;

import java.util.List;

/**
 * Holds the camera preview. Two fingers zoom the camera, and the zoom shows as "NX" on the
 * screen; a single tap focuses there.
 */
public class ZoomLayout extends FrameLayout {

    private CalnevikActivity activity;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector tapDetector;
    /**
     * The zoom the fingers ask for, in the unit of Camera.Parameters.getZoomRatios: 100 is no
     * zoom, 250 is 2.5 times. The camera takes the largest listed ratio not above it.
     */
    private float zoomRatio;

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                CameraFeatures features = GlobalContext.get(GlobalContext.CAMERA_FEATURES);
                if (features == null || !features.hasZoomSupported()) {
                    return false;
                }
                Camera.Parameters params = features.getParams();
                zoomRatio = params.getZoomRatios().get(params.getZoom());
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(zoomRatio * detector.getScaleFactor());
                return true;
            }
        });
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The screen has no getter for its autofocus controller; the controller keeps
                // itself on the screen's parent view.
                AutoFocusController autoFocus = (AutoFocusController) activity
                        .findViewById(R.id.parent_view).getTag(R.id.auto_focus_controller);
                autoFocus.showAutoFocusViewAt((int) e.getRawX(), (int) e.getRawY(), true);
                return true;
            }
        });
    }

    public void setActivity(CalnevikActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        tapDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Sets the camera to the largest zoom whose ratio is not above the given one, keeps it in the
     * camera features' parameters, which the screen reloads into the camera, and shows it.
     */
    private void zoom(float ratio) {
        Camera.Parameters params = GlobalContext.get(GlobalContext.CAMERA_FEATURES).getParams();
        List<Integer> ratios = params.getZoomRatios();
        int maxZoom = params.getMaxZoom();
        zoomRatio = Math.max(ratios.get(0), Math.min(ratios.get(maxZoom), ratio));
        int zoom = 0;
        while (zoom < maxZoom && ratios.get(zoom + 1) <= zoomRatio) {
            zoom++;
        }
        if (zoom != params.getZoom()) {
            params.setZoom(zoom);
            activity.getFragment().reloadCameraParams(params);
        }
        activity.updateZoomValue(Math.round(ratios.get(zoom) / 100f));
    }
}

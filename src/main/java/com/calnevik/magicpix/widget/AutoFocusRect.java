/*
 * A plain View that shows the auto-focus rectangle drawable as its background on showStart and
 * removes it on clear.
 */
package com.calnevik.magicpix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.calnevik.magicpix.R;

public class AutoFocusRect extends View {

    public AutoFocusRect(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void setDrawable(int resId) {
        setBackgroundResource(resId);
    }

    public void showStart() {
        setDrawable(R.drawable.auto_focus_rect);
    }

    public void clear() {
        // Clearing the background hides the rectangle without changing the view's visibility.
        setBackground(null);
    }

}

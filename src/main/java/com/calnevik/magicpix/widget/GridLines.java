package com.calnevik.magicpix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.calnevik.magicpix.R;

/**
 * Draws the rule-of-thirds grid over the preview: two vertical and two horizontal lines that
 * split the view into nine equal parts.
 */
public class GridLines extends View {

    private final Paint paint = new Paint();

    public GridLines(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(getResources().getColor(R.color.grid_lines));
        paint.setStrokeWidth(getResources().getDimension(R.dimen.grid_lines_width));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        for (int i = 1; i < 3; i++) {
            canvas.drawLine(width * i / 3f, 0, width * i / 3f, height, paint);
            canvas.drawLine(0, height * i / 3f, width, height * i / 3f, paint);
        }
    }
}

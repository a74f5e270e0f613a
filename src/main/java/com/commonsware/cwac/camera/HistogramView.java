/*
 * Draws either a luminance histogram or stacked red, green and blue histograms of a camera frame
 * held in public fields. Callers fill mYUVData with a YUV 4:2:0 semi-planar frame (Y plane, then
 * interleaved V,U), size mRGBData for width*height pixels, set mImageWidth and mImageHeight, then
 * invalidate. Each onDraw decodes the frame to packed ARGB ints and counts every fourth pixel per
 * channel into 256-bin arrays. It then draws one bar per bin, scaled by that bin's share of the
 * total. Subclasses supply the overflow handler and may override getType.
 */
package com.commonsware.cwac.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

/**
 * Renders preview data into a histogram.
 */
public abstract class HistogramView extends View {
    private Paint clearPaint;
    private Paint luminous, blue, red, green;
    private RectF barRect = new RectF();
    /**
     * Scales a bin's fraction of the total. A bin holding 3% of samples reaches 3000*0.03 = 90 px,
     * the cap used in onDraw, so any larger share draws at the same height.
     */
    private static final float BAR_MAX_HEIGHT = 3000f;
    /**
     * Written by callers and read on every draw. mRGBData must hold width*height ints and mYUVData
     * width*height*3/2 bytes, otherwise decoding overruns.
     */
    public byte[] mYUVData;
    public int[] mRGBData;
    public int mImageWidth, mImageHeight;
    /**
     * Each holds 256 bins, allocated once in initView and overwritten every frame.
     */
    public int[] luminanceHistogram, redHistogram, greenHistogram, blueHistogram;

    public HistogramView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView();
    }

    public HistogramView(Context context) {
        this(context, null);
    }

    public HistogramView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initView() {
        luminous = new Paint();
        luminous.setStyle(Paint.Style.FILL);
        luminous.setColor(Color.GRAY);
        luminous.setDither(true);
        luminous.setStrokeWidth(2);

        red = new Paint();
        red.setStyle(Paint.Style.FILL);
        red.setColor(Color.RED);
        red.setDither(true);
        red.setStrokeWidth(2);

        green = new Paint();
        green.setStyle(Paint.Style.FILL);
        green.setColor(Color.GREEN);
        green.setDither(true);
        green.setStrokeWidth(2);

        blue = new Paint();
        blue.setStyle(Paint.Style.FILL);
        blue.setColor(Color.BLUE);
        blue.setDither(true);
        blue.setStrokeWidth(2);

        clearPaint = new Paint();
        // CLEAR mode erases destination pixels instead of painting a colour.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        mYUVData = null;
        mRGBData = null;

        luminanceHistogram = new int[256];
        redHistogram = new int[256];
        greenHistogram = new int[256];
        blueHistogram = new int[256];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Until a frame size is set nothing is decoded; the zero-area rect draws nothing, so no
        // bars appear.
        if (mImageWidth == 0 || mImageHeight == 0) {
            canvas.drawRect(0f, 0f, 0f, 0f, clearPaint);
            return;
        }
        int rawWidth = canvas.getWidth();
        int rawHeight = canvas.getHeight();
        // rawWidth is canvas.getWidth(), so left is 0 and the bars start at the left edge.
        int left = (rawWidth - canvas.getWidth()) / 2;
        // The 256 bins share the full width; a 1080 px canvas gives bars about 4.22 px wide.
        final float barWidth = canvas.getWidth() / 256.0f;
        final float barMarginHeight = 2f;
        // An undersized buffer stops decoding part way and shows a toast. The subclass then handles
        // it, and nothing is counted or drawn for this frame.
        try {
            decodeYUV420SP(mRGBData, mYUVData, mImageWidth, mImageHeight);
        } catch (ArrayIndexOutOfBoundsException e) {
            Toast.makeText(getContext(), "Error on processing histogram view. Please restart the app", Toast.LENGTH_LONG).show();
            onArrayIndexOutOfBoundsException();
            return;
        }
        // All three channels are counted even in luminance mode, because the luminance bins are
        // built from them.
        calculateIntensityHistogram(mRGBData, redHistogram, mImageWidth, mImageHeight, 0);
        calculateIntensityHistogram(mRGBData, greenHistogram, mImageWidth, mImageHeight, 1);
        calculateIntensityHistogram(mRGBData, blueHistogram, mImageWidth, mImageHeight, 2);

        if (getType() == HistogramType.LUMINANCE) {
            double luminousHistogramSum = 0;
            for (int i = 0; i < 256; i++) {
                // Each luminance bin is a weighted mix of the channel bins using BT.601 weights.
                // Example: counts of 50, 40 and 10 give (int)(14.95 + 23.48 + 1.14) = 39.
                luminanceHistogram[i] = (int) ((redHistogram[i] * 0.299) + (greenHistogram[i] * 0.587) + (blueHistogram[i] * 0.114));
                luminousHistogramSum += luminanceHistogram[i];
            }
            barRect.bottom = rawHeight;
            barRect.left = left;
            barRect.right = barRect.left + barWidth;
            for (int i = 0; i < 256; i++) {
                // Bar height depends on the bin's share of all samples rather than on frame size.
                // The 2 px margin gives even empty bins a thin bar.
                float prob = luminanceHistogram[i] / (float) luminousHistogramSum;
                barRect.top = barRect.bottom - Math.min(90f, BAR_MAX_HEIGHT * prob)
                        - barMarginHeight;
                canvas.drawRect(barRect, luminous);
                barRect.left += barWidth;
                barRect.right += barWidth;
            }
        } else {
            double redHistogramSum = 0;
            double greenHistogramSum = 0;
            double blueHistogramSum = 0;
            for (int i = 0; i < 256; i++) {
                redHistogramSum += redHistogram[i];
                greenHistogramSum += greenHistogram[i];
                blueHistogramSum += blueHistogram[i];
            }
            // Rows are stacked upward: red sits 200 px above the bottom, green 100 px above it,
            // and blue at the bottom. The 90 px cap plus the 2 px margin keeps the rows from
            // overlapping.
            barRect.bottom = rawHeight - 200;
            barRect.left = left;
            barRect.right = barRect.left + barWidth;
            for (int i = 0; i < 256; i++) {
                float prob = redHistogram[i] / (float) redHistogramSum;
                barRect.top = barRect.bottom
                        - Math.min(90f, BAR_MAX_HEIGHT * prob)
                        - barMarginHeight;
                canvas.drawRect(barRect, red);
                barRect.left += barWidth;
                barRect.right += barWidth;
            }
            barRect.bottom = rawHeight - 100;
            barRect.left = left;
            barRect.right = barRect.left + barWidth;
            for (int i = 0; i < 256; i++) {
                float prob = greenHistogram[i] / (float) greenHistogramSum;
                barRect.top = barRect.bottom
                        - Math.min(90f, BAR_MAX_HEIGHT * prob)
                        - barMarginHeight;
                canvas.drawRect(barRect, green);
                barRect.left += barWidth;
                barRect.right += barWidth;
            }
            barRect.bottom = rawHeight;
            barRect.left = left;
            barRect.right = barRect.left + barWidth;
            for (int i = 0; i < 256; i++) {
                float prob = blueHistogram[i] / (float) blueHistogramSum;
                barRect.top = barRect.bottom
                        - Math.min(90f, BAR_MAX_HEIGHT * prob)
                        - barMarginHeight;
                canvas.drawRect(barRect, blue);
                barRect.left += barWidth;
                barRect.right += barWidth;
            }
        }

        super.onDraw(canvas);
    }

    /**
     * Converts the frame to opaque ARGB using fixed-point BT.601 coefficients scaled by 1024; for
     * example, 1192/1024 is about 1.164 for Y.
     */
    private static void decodeYUV420SP(int[] rgba, byte[] yuv420sp, int width, int height) {
        final int frameSize = width * height;

        for (int j = 0, yp = 0; j < height; j++) {
            // Each pair of rows shares one chroma row, hence j >> 1; rows 0 and 1 both start
            // reading at frameSize.
            int uvp = frameSize + (j >> 1) * width;
            int u = 0;
            int v = 0;

            for (int i = 0; i < width; i++, yp++) {
                int y = (0xff & yuv420sp[yp]) - 16;
                if (y < 0) y = 0;
                // A new V,U pair, V first, is read on even columns and reused for the odd column
                // that follows.
                if ((i & 1) == 0) {
                    v = (0xff & yuv420sp[uvp++]) - 128;
                    u = (0xff & yuv420sp[uvp++]) - 128;
                }

                int y1192 = 1192 * y;
                int r = (y1192 + 1634 * v);
                int g = (y1192 - 833 * v - 400 * u);
                int b = (y1192 + 2066 * u);

                // 262143 is 2^18 - 1, that is 8 colour bits above 10 fractional bits, so clamping
                // keeps each channel within 0–255 after the shifts.
                r = Math.max(0, Math.min(r, 262143));
                g = Math.max(0, Math.min(g, 262143));
                b = Math.max(0, Math.min(b, 262143));

                // Moves bits 10–17 of each value into its byte: r<<6 puts them at bits 16–23, g>>2
                // at bits 8–15 and b>>10 at bits 0–7.
                rgba[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
    }

    /**
     * Clears the 256 bins, then counts one byte of each sampled pixel: type 0 counts red, 1 counts
     * green, and any other value counts blue.
     */
    private static void calculateIntensityHistogram(int[] rgba, int[] histogram, int width, int height, int typeOfIntensityHistogramToCalculate) {
        int x;
        for (int i = 0; i < 256; i++) {
            histogram[i] = 0;
        }
        // Only every fourth pixel is sampled
        switch (typeOfIntensityHistogramToCalculate) {
            case 0:
                // A 640x480 frame gives 307,200 / 4 = 76,800 samples per channel.
                for (int i = 0; i < width * height; i += 4) {
                    x = (rgba[i] >> 16) & 0xff;
                    histogram[x]++;
                }
                break;
            case 1:
                for (int i = 0; i < width * height; i += 4) {
                    x = (rgba[i] >> 8) & 0xff;
                    histogram[x]++;
                }
                break;
            default:
                for (int i = 0; i < width * height; i += 4) {
                    x = (rgba[i]) & 0xff;
                    histogram[x]++;
                }
                break;
        }
    }

    /**
     * This always returns true here and is not read in this class; subclasses may override it.
     */
    protected boolean isHistogramEnabled() {
        return true;
    }

    protected HistogramType getType() {
        return HistogramType.RGB;
    }

    /**
     * Called after the toast when decoding runs past an array bound; the subclass decides how to
     * recover.
     */
    protected abstract void onArrayIndexOutOfBoundsException();

}

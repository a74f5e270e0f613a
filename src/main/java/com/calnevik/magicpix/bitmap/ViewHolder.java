/*
 * Holds one row's views and the group and child positions it currently shows, which
 * BitmapLoaderScrollView checks before drawing.
 */
package com.calnevik.magicpix.bitmap;

import android.widget.ImageView;
import android.widget.TextView;

public final class ViewHolder {
    public ImageView imageView;
    public ImageView selectBox;
    public TextView textView;
    public int childPosition;
    public int groupPosition;
}

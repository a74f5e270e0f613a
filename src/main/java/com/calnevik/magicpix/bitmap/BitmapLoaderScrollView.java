/*
 * Loads thumbnails for recycled list rows through BitmapLoader. Each decoded bitmap is always
 * reported to the listener, but it is drawn only if the row's ViewHolder still shows the item the
 * task was started for. Rows are matched by group and child position, or, when either position is
 * -1, by the ImageView tag being the same File object.
 */
package com.calnevik.magicpix.bitmap;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.File;

public class BitmapLoaderScrollView extends BitmapLoader {

    private final ViewHolder holder;
    private final int groupPosition;
    private final int childPosition;

    public BitmapLoaderScrollView(File file, ViewHolder holder,
                                  BitmapLoaderListener listener, int width, int height,
                                  int groupPosition, int childPosition) {
        super(holder.imageView, file, listener, true, width, height);
        this.holder = holder;
        this.groupPosition = groupPosition;
        this.childPosition = childPosition;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            listener.onBitmapLoaded(file, bitmap);
            ImageView imageView = holder.imageView;
            if (imageView != null) {
                if (groupPosition != -1 && childPosition != -1) {
                    if ((holder.groupPosition == groupPosition) && (holder.childPosition == childPosition)) {
                        imageView.setImageBitmap(bitmap);
                        imageView.invalidate();
                    }
                } else {
                    // This is a reference comparison, so the tag must be this exact File instance
                    // and not just an equal path.
                    if (imageView.getTag() == file) {
                        imageView.setImageBitmap(bitmap);
                        imageView.invalidate();
                    }
                }
            }
        }
    }
}

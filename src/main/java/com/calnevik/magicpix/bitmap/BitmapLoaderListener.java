/*
 * Receives each file a BitmapLoader finished decoding, together with its non-null bitmap.
 */
package com.calnevik.magicpix.bitmap;

import android.graphics.Bitmap;

import java.io.File;

public interface BitmapLoaderListener {

    void onBitmapLoaded(File file, Bitmap bitmap);
}

/*
 * Decodes an image file off the UI thread, then hands the result to an optional listener and shows
 * it in an optional ImageView. doInBackground chooses a thumbnail decode or a full decode from the
 * flag given at construction. onPostExecute runs on the UI thread and does nothing when decoding
 * produced null.
 */
package com.calnevik.magicpix.bitmap;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;

public class BitmapLoader extends AsyncTask<Void, Void, Bitmap> {

    protected final ImageView view;
    protected final File file;
    protected final BitmapLoaderListener listener;
    private final boolean loadThumbNail;
    private final int width;
    private final int height;

    public BitmapLoader(ImageView view, File file, BitmapLoaderListener listener, int width, int height) {
        // Defaults to a full decode rather than a thumbnail.
        this(view, file, listener, false, width, height);
    }

    public BitmapLoader(ImageView view, File file,
                        BitmapLoaderListener listener, boolean loadThumbNail, int width, int height) {
        this.view = view;
        this.file = file;
        this.listener = listener;
        this.loadThumbNail = loadThumbNail;
        this.width = width;
        this.height = height;
    }

    @Override
    protected Bitmap doInBackground(Void... parms) {
        Bitmap bitmap = null;
        // A task cancelled before it runs, or one with no file, returns null, so onPostExecute
        // leaves both the listener and the view alone.
        if (!isCancelled() && file != null) {
            if (loadThumbNail) {
                bitmap = BitmapUtils.getThumbNail(file, width, height);
            } else {
                bitmap = BitmapUtils.getBitmap(file, width, height);
            }
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        if (bitmap != null) {
            if (listener != null) {
                listener.onBitmapLoaded(file, bitmap);
            }
            if (view != null) {
                view.setImageBitmap(bitmap);
                view.invalidate();
            }
        }
    }
}

package com.calnevik.magicpix.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;

import com.calnevik.magicpix.filter.MediaFilter;

import java.io.File;
import java.io.IOException;

/**
 * Decoding and scaling of the pictures and videos the gallery and the camera screen show.
 */
public class BitmapUtils {

    /**
     * A video gives a frame taken from it. An image is decoded at the largest power-of-two
     * reduction that still covers width x height; a width or height of 0 or less (for example
     * MATCH_PARENT) decodes it at full size. Null when the file cannot be decoded.
     */
    public static Bitmap getBitmap(File file, int width, int height) {
        if (new MediaFilter().isVideoFile(file)) {
            return getVideoFrame(file);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inSampleSize = getSampleSize(options.outWidth, options.outHeight, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Like getBitmap, then cropped about the centre and scaled to exactly width x height. With a
     * width or height of 0 or less the decoded bitmap is returned as it is.
     */
    public static Bitmap getThumbNail(File file, int width, int height) {
        Bitmap bitmap = getBitmap(file, width, height);
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * A new bitmap whose longer side is maxSize, keeping the aspect ratio. The given bitmap is
     * left as it is.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, int maxSize) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float ratio = (float) width / height;
        if (ratio > 1) {
            width = maxSize;
            height = Math.max(1, (int) (maxSize / ratio));
        } else {
            height = maxSize;
            width = Math.max(1, (int) (maxSize * ratio));
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * 1 when no target size is given or the image size is unknown.
     */
    private static int getSampleSize(int imageWidth, int imageHeight, int width, int height) {
        int sampleSize = 1;
        if (width > 0 && height > 0) {
            while ((imageWidth / (sampleSize * 2)) >= width && (imageHeight / (sampleSize * 2)) >= height) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    /**
     * A frame near the start of the video, or null when none can be read.
     */
    private static Bitmap getVideoFrame(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

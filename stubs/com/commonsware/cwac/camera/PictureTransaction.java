// Stand-in for the cwac-camera library's PictureTransaction: the options of one picture taken.
package com.commonsware.cwac.camera;

public class PictureTransaction {
    final CameraHost host;
    boolean needBitmap = false;

    public PictureTransaction(CameraHost host) {
        this.host = host;
    }

    /**
     * Asks for the JPEG to be decoded and handed to CameraHost.saveImage(xact, Bitmap) as well.
     */
    public PictureTransaction needBitmap(boolean needBitmap) {
        this.needBitmap = needBitmap;
        return this;
    }
}

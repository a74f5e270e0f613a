/*
 * Sends notification data to the wearable through the Wearable Data API. showNotificationOnWear
 * starts an asynchronous connection, and onConnected then pushes a text-only notification with the
 * current capture mode, flash mode and front camera state. onPictureTakenFinish sends the same
 * data with a downscaled picture attached. dismissNotificationOnWear writes a separate dismiss
 * item. All of these share the one GoogleApiClient built in the constructor.
 */
package com.calnevik.magicpix.wear;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.calnevik.magicpix.R;
import com.calnevik.magicpix.bitmap.BitmapUtils;
import com.calnevik.magicpix.global.GlobalContext;
import com.calnevik.magicpix.prefs.Preference;
import com.calnevik.magicpix.utils.StringMessages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WearNotificationManager implements GoogleApiClient.ConnectionCallbacks {

    /**
     * Built once in the constructor; it is connected only through showNotificationOnWear.
     */
    private GoogleApiClient client;

    public WearNotificationManager(Context context) {
        client = new GoogleApiClient.Builder(context)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .build();
    }

    public void showNotificationOnWear() {
        // connect() returns at once; the notification goes out later from onConnected.
        client.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (client != null) {
            sendNotification(null);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Does nothing while not connected, for example before showNotificationOnWear has finished
     * connecting.
     */
    public void dismissNotificationOnWear() {
        if (client.isConnected()) {
            PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/notification.dismiss");
            // A fresh timestamp makes each item differ from the previous one, so the Data API
            // reports a change even when the other fields repeat.
            dataMapRequest.getDataMap().putDouble("notification.timestamp", System.currentTimeMillis());
            PutDataRequest putDataRequest = dataMapRequest.asPutDataRequest();
            Wearable.DataApi.putDataItem(client, putDataRequest);
        }
    }

    /**
     * onConnected passes null, which leaves out the image asset. With a bitmap, its PNG bytes go
     * under "latest.image.taken".
     */
    private void sendNotification(Bitmap bitmap) {
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/notification");

        dataMapRequest.getDataMap().putDouble("notification.timestamp", System.currentTimeMillis());

        if (bitmap != null) {
            dataMapRequest.getDataMap().putAsset("latest.image.taken", createAssetFromBitmap(bitmap));
        }

        dataMapRequest.getDataMap().putString("notification.title", StringMessages.get(R.string.notification_title));
        dataMapRequest.getDataMap().putString("notification.content", StringMessages.get(R.string.notification_text));
        // Camera settings are read at send time, so each item carries the modes as they are at
        // that moment.
        dataMapRequest.getDataMap().putString("device.capture.mode", prefs.getCameraSettings().getCaptureMode().getMode());
        dataMapRequest.getDataMap().putString("device.flash.mode", prefs.getCameraSettings().getFlashMode().getMode());
        dataMapRequest.getDataMap().putBoolean("device.ffc.status", prefs.getCameraSettings().isFFCEnabled());


        PutDataRequest putDataRequest = dataMapRequest.asPutDataRequest();
        Wearable.DataApi.putDataItem(client, putDataRequest);
    }

    /**
     * Resizing and PNG encoding run on a background thread, off the caller's thread. A null bitmap
     * sends nothing.
     */
    public void onPictureTakenFinish(final Bitmap bitmap) {
        if ((client != null) && (bitmap != null)) {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    sendNotification(BitmapUtils.getResizedBitmap(bitmap, 320));
                    return null;
                }
            };
            task.execute();
        }
    }

    private static Asset createAssetFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // The quality value is ignored for PNG, which is lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
        try {
            // Flushing and closing a ByteArrayOutputStream has no effect; toByteArray still
            // returns the written bytes afterwards.
            byteStream.flush();
            byteStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Asset.createFromBytes(byteStream.toByteArray());
    }
}

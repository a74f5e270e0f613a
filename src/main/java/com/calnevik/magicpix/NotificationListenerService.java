/*
 * Receives data items from the paired handset, posts them as a wearable notification and then
 * acknowledges receipt. onDataChanged routes changed items by path: "/notification" goes to
 * sendNotification, and "/notification.dismiss" cancels the posted notification. sendNotification
 * reads the title, content, camera settings and an optional image asset, fetching the image
 * through the blocking loadBitmapFromAsset. It packs these into an intent that opens WearActivity
 * as the notification's full-screen page. After posting, it starts a
 * SendResponseNotificationCommand, which connects its own client and messages every connected
 * node; the lazily built client field is used only by loadBitmapFromAsset.
 */
package com.calnevik.magicpix;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A {@link com.google.android.gms.wearable.WearableListenerService WearableListenerService} implementation that receives a notification
 * from the handset to display a notification on the wearable.
 */
public class NotificationListenerService extends WearableListenerService {

    /**
     * Group key for the posted notification, which is also marked as the summary of that group.
     */
    private static final String MAGICPIX_OPEN_NOTIFICATION_GROUP = "wear.open.notification.group";

    /**
     * One id for every post and cancel, so a new notification replaces the previous one and the
     * dismiss path removes whichever is current.
     */
    private static final int NOTIFICATION_ID = 100;

    /**
     * Upper bound for blockingConnect in loadBitmapFromAsset; if it runs out, no image is loaded
     * and the notification is posted without one.
     */
    private static final long CONNECTION_TIME_OUT_MS = 100;

    private GoogleApiClient client;

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        for (DataEvent dataEvent : dataEvents) {
            // Only TYPE_CHANGED events are handled, so deleted data items neither post nor cancel
            // anything.
            if (dataEvent.getType() == DataEvent.TYPE_CHANGED) {
                if ("/notification".equals(dataEvent.getDataItem().getUri().getPath())) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(dataEvent.getDataItem());
                    sendNotification(dataMapItem);
                } else if ("/notification.dismiss".equals(dataEvent.getDataItem().getUri().getPath())) {
                    NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
                }
            }
        }
    }

    private void sendNotification(final DataMapItem dataMapItem) {
        // A missing asset leaves lastTakenPic null, and a missing FFC flag reads as false, so the
        // notification is still posted with whatever fields are present.
        Asset imageAsset = dataMapItem.getDataMap().getAsset("latest.image.taken");
        String title = dataMapItem.getDataMap().getString("notification.title");
        String content = dataMapItem.getDataMap().getString("notification.content");
        String captureMode = dataMapItem.getDataMap().getString("device.capture.mode");
        String flashMode = dataMapItem.getDataMap().getString("device.flash.mode");
        boolean isFFCEnabled = dataMapItem.getDataMap().getBoolean("device.ffc.status");

        // The extras use the same keys WearActivity reads in onCreate to set up its buttons.
        Intent intent = new Intent(this, WearActivity.class);
        intent.putExtra("device.capture.mode", captureMode);
        intent.putExtra("device.flash.mode", flashMode);
        intent.putExtra("device.ffc.status", isFFCEnabled);

        Bitmap lastTakenPic = null;
        if (imageAsset != null) {
            lastTakenPic = loadBitmapFromAsset(imageAsset);
        }

        if (lastTakenPic != null) {
            // The decoded bitmap travels as a parcelable extra; WearActivity shows it as the
            // background and starts with its icons hidden.
            intent.putExtra("latest.image.taken", lastTakenPic);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent and replaces its
        // extras, so the page always opens with the latest settings and image.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent dismissIntent = new Intent("com.calnevik.magicpix.action.DISMISS");

        // Fired when the user deletes the notification, starting a service with the DISMISS
        // action.
        PendingIntent pendingDeleteIntent = PendingIntent.getService(
                this, 0, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // This page carries only a display intent, so on the watch it renders WearActivity
        // full-screen as a second page of the notification.
        Notification wearableNotification = new Notification.Builder(this)
                .extend(new Notification.WearableExtender()
                        .setCustomSizePreset(Notification.WearableExtender.SIZE_FULL_SCREEN)
                        .setDisplayIntent(pendingIntent))
                .build();

        Notification.Builder notificationBuilder = new Notification.Builder(this).
                setSmallIcon(R.drawable.ic_launcher).
                setContentTitle(title).
                setContentText(content).
                setDeleteIntent(pendingDeleteIntent).
                setDefaults(Notification.DEFAULT_ALL).
                setGroupSummary(true).
                setGroup(MAGICPIX_OPEN_NOTIFICATION_GROUP).
                extend(new Notification.WearableExtender().addPage(wearableNotification));
        if (lastTakenPic != null) {
            notificationBuilder.setLargeIcon(lastTakenPic);
        }

        // The acknowledgement below is sent after posting, whether or not the image could be
        // loaded.
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notificationBuilder.build());
        sendNotificationResponse();
    }

    private GoogleApiClient getGoogleApiClient() {
        return new GoogleApiClient.Builder(getApplicationContext())
                .addApi(Wearable.API)
                .build();
    }

    /**
     * Returns null for a null asset, a failed or timed-out connection, or a missing stream;
     * otherwise it decodes the stream into a bitmap. blockingConnect and await both block the
     * caller, so this must run off the main thread, as onDataChanged does on the listener's worker
     * thread.
     */
    public Bitmap loadBitmapFromAsset(Asset asset) {
        if (asset == null) {
            return null;
        }
        if(client == null) {
            client = getGoogleApiClient();
        }
        ConnectionResult result = client
                .blockingConnect(CONNECTION_TIME_OUT_MS, TimeUnit.MILLISECONDS);
        if (!result.isSuccess()) {
            return null;
        }
        InputStream assetInputStream = Wearable.DataApi.getFdForAsset(
                client, asset).await().getInputStream();
        // The client is disconnected once the descriptor is obtained; the next call reconnects it
        // through blockingConnect.
        client.disconnect();

        if (assetInputStream == null) {
            return null;
        }
        try {
            // decodeStream yields null when the bytes are not a decodable image, which the caller
            // treats like no image.
            return BitmapFactory.decodeStream(assetInputStream);
        } finally {
            try {
                assetInputStream.close();
            } catch (IOException e) {
                // Closing only releases the descriptor; the decoded bitmap is kept.
            }
        }
    }

    private void sendNotificationResponse(){
        new SendResponseNotificationCommand(this).execute();
    }

    /**
     * Builds its own client and connects asynchronously. Once connected, it sends
     * "notification.received.response" with no payload to every connected node, then disconnects.
     */
    private static final class SendResponseNotificationCommand
            implements GoogleApiClient.ConnectionCallbacks {

        private final GoogleApiClient client;

        /**
         * Registering this object as the connection callback makes the connect in execute lead to
         * onConnected, where the messages are sent.
         */
        public SendResponseNotificationCommand(Context context) {
            client = new GoogleApiClient.Builder(context)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(this)
                    .build();
        }

        public void execute() {
            client.connect();
        }

        @Override
        public void onConnected(Bundle connectionHint) {
            if (client != null) {
                final PendingResult<NodeApi.GetConnectedNodesResult> nodes
                        = Wearable.NodeApi.getConnectedNodes(client);
                nodes.setResultCallback(
                        new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                            @Override
                            public void onResult(NodeApi.GetConnectedNodesResult result) {
                                final List<Node> nodes = result.getNodes();
                                if (nodes != null) {
                                    for (int i = 0; i < nodes.size(); i++) {
                                        final Node node = nodes.get(i);
                                        Wearable.MessageApi.sendMessage(client, node.getId(),
                                                "notification.received.response", null);
                                    }
                                }
                                // Disconnects right after issuing the sends; the results of
                                // sendMessage are not awaited.
                                client.disconnect();
                            }
                        }
                );
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {

        }
    }

}

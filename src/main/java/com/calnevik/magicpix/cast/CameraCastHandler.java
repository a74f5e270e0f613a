/*
 * Lets the user choose a cast receiver from a dialog, connect to it, and start, pause or resume
 * one fixed movie stream on it. A click on the cast image opens the dialog, which registers a
 * media router callback. Selecting a route creates the cast listener and remote player, then
 * builds and connects a GoogleApiClient. Once it connects, the receiver application is launched
 * and the player's message channel is attached, after which the dialog's control button loads or
 * toggles playback. Route unselection, application disconnection and connection failure all end in
 * tearDown, which clears the shared device, client and flags.
 */
package com.calnevik.magicpix.cast;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.calnevik.magicpix.R;
import com.calnevik.magicpix.camera.CalnevikActivity;
import com.calnevik.magicpix.utils.AlertUtils;
import com.calnevik.magicpix.utils.StringMessages;

import java.io.IOException;

/**
 * CameraCastHandler responsible for discovering remote cast devices, connecting and playing
 * a sample video on the selected device.
 *
 */
public class CameraCastHandler {

    /**
     * Sample video played on the cast device
     */
    private static final String VIDEO_URL = "http://media.example/videos/sample_video.mp4";
    /**
     * Sent as the title metadata of the loaded media, so the receiver can show it.
     */
    private static final String VIDEO_TITLE = "MagicPix Sample Video";

    /**
     * Used both for the route selector's control category and for launchApplication, so the routes
     * offered and the application launched refer to the same receiver id.
     */
    private static final String APP_ID = "CC1AD845";
    private static final String TAG = "CameraCastController";
    private static final String CONTENT_TYPE_MP4 = "video/mp4";

    /**
     * Set when a route is selected and cleared by tearDown; both dialog buttons check it for null
     * to know whether a device is chosen.
     */
    private CastDevice selectedDevice;
    private GoogleApiClient apiClient;
    /**
     * Set when the connection is suspended, so the next onConnected reattaches channels instead of
     * launching the application again.
     */
    private boolean waitingForReconnect = false;
    /**
     * True only after launchApplication succeeds; tearDown uses it to decide whether to stop the
     * receiver application and detach the player channel.
     */
    private boolean applicationStarted = false;
    /**
     * Becomes true only when a load result succeeds; it makes the control button call controlVideo
     * instead of startVideo, and it picks the button label.
     */
    private boolean isVideoLoaded;
    private final CalnevikActivity activity;
    private Dialog dialog;
    /**
     * Set as soon as a route is selected, before the client has connected; onResume and onDestroy
     * use it as their gate.
     */
    private boolean isDeviceConnected;
    private boolean isPlaying;
    private ImageView castView;
    /**
     * Replaced every time the dialog is built, so load and control results update the label of the
     * most recent dialog.
     */
    private TextView videoControlButton;
    private MediaRouter mediaRouter;
    private MediaRouteSelector mediaRouteSelector;
    private MediaRouter.Callback mediaRouterCallback;
    /**
     * Created fresh for each route selection; tearDown nulls it only when the application had
     * started.
     */
    private RemoteMediaPlayer remoteMediaPlayer;
    private Cast.Listener castClientListener;
    private MediaRouteButton mediaRouteButton;

    /**
     * findViewById returns null when the id is absent, so the setOnClickListener call below would
     * throw if the view holds no cast_view.
     */
    public CameraCastHandler(CalnevikActivity activity, View previewView) {
        this.activity = activity;
        isDeviceConnected = false;
        // The cast button, found in the given view or being it, opens the discovery dialog.
        castView = (ImageView) previewView.findViewById(R.id.cast_view);
        castView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeviceDiscoveryDialog();
            }
        });
    }

    /**
     * Builds a new dialog and layout on every click and overwrites the dialog field, so
     * onRouteUnselected can close only the latest one.
     */
    private void showDeviceDiscoveryDialog() {
        dialog = new Dialog(activity, R.style.Dialog_No_Border);
        final LayoutInflater inflater = LayoutInflater.from(activity);

        // The parent is passed only for layout parameters; with attachToRoot false, the layout is
        // not added to the preview hierarchy.
        View layout = inflater.inflate(R.layout.chromecast_dialog_layout, castView == null ? null : (ViewGroup) castView.getParent(), false);
        mediaRouteButton = (MediaRouteButton) layout
                .findViewById(R.id.media_route_button);

        videoControlButton = (TextView) layout.findViewById(R.id.control_button);
        // The label has three states: Start when nothing is loaded, Pause when loaded and playing,
        // and Resume when loaded and not playing.
        videoControlButton.setText(!isVideoLoaded ? StringMessages.get(R.string.start) : (isPlaying ? StringMessages.get(R.string.pause) : StringMessages.get(R.string.resume)));
        videoControlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedDevice == null) {
                    AlertUtils.showShortToast(StringMessages.get(R.string.no_device_to_start_cast));
                    return;
                }
                if (!isVideoLoaded) {
                    startVideo();
                } else {
                    controlVideo();
                }
            }
        });
        TextView stopButton = (TextView) layout.findViewById(R.id.disconnect_button);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedDevice == null) {
                    AlertUtils.showShortToast(StringMessages.get(R.string.no_device_to_stop_cast));
                    return;
                }
                // Clicking the route button while a route is selected opens the router's
                // controller dialog; disconnecting there reaches onRouteUnselected, which tears
                // the session down.
                mediaRouteButton.performClick();
            }
        });

        dialog.setContentView(layout);
        dialog.show();

        // Runs after the layout is inflated, because the selector is set on the dialog's
        // mediaRouteButton. Each call replaces the callback with active scanning.
        initMediaRouter();
    }

    private void initMediaRouter() {
        mediaRouter = MediaRouter.getInstance(activity);

        mediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(APP_ID))
                .build();
        // Drops the callback from an earlier dialog, so repeated openings never leave more than
        // one of these callbacks scanning.
        if (mediaRouterCallback != null) {
            mediaRouter.removeCallback(mediaRouterCallback);
        }
        mediaRouterCallback = new MediaRouterCallback();
        mediaRouter.addCallback(mediaRouteSelector, mediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);

        mediaRouteButton.setRouteSelector(mediaRouteSelector);
    }

    /**
     * Only application disconnection is acted on, by tearing the session down; status and volume
     * changes are ignored.
     */
    private void initCastClientListener() {
        castClientListener = new Cast.Listener() {
            @Override
            public void onApplicationStatusChanged() {
            }

            @Override
            public void onVolumeChanged() {
            }

            @Override
            public void onApplicationDisconnected(int statusCode) {
                tearDown();
            }
        };
    }

    /**
     * The status listener fires only after reconnectChannels registers the player for its
     * namespace on the connected client.
     */
    private void initRemoteMediaPlayer() {
        remoteMediaPlayer = new RemoteMediaPlayer();
        remoteMediaPlayer
                .setOnStatusUpdatedListener(
                        new RemoteMediaPlayer.OnStatusUpdatedListener() {
                            @Override
                            public void onStatusUpdated() {
                                MediaStatus mediaStatus = remoteMediaPlayer.getMediaStatus();
                                // isPlaying changes only here, from receiver status. controlVideo
                                // reads it to choose between pause and play.
                                // No media session on the receiver means nothing is playing.
                                isPlaying = mediaStatus != null && mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
                            }
                        });

        remoteMediaPlayer
                .setOnMetadataUpdatedListener(
                        new RemoteMediaPlayer.OnMetadataUpdatedListener() {
                            @Override
                            public void onMetadataUpdated() {

                            }
                        });
    }

    /**
     * Needs selectedDevice and castClientListener already set, which is why onRouteSelected
     * assigns both first. connect is asynchronous, so the outcome arrives later in
     * ConnectionCallbacks or ConnectionFailedListener.
     */
    private void launchReceiver() {
        Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(selectedDevice, castClientListener);
        ConnectionCallbacks connectionCallbacks = new ConnectionCallbacks();
        ConnectionFailedListener connectionFailedListener = new ConnectionFailedListener();
        apiClient = new GoogleApiClient.Builder(activity).addApi(Cast.API, apiOptionsBuilder.build()).addConnectionCallbacks(connectionCallbacks).addOnConnectionFailedListener(connectionFailedListener).build();
        apiClient.connect();
    }

    /**
     * The label flips at once without waiting for the receiver's reply. isPlaying changes only
     * when the next status update arrives, so a second click before that update sends the same
     * command again.
     */
    private void controlVideo() {
        if (remoteMediaPlayer == null || !isVideoLoaded)
            return;

        if (isPlaying) {
            remoteMediaPlayer.pause(apiClient);
            videoControlButton.setText("Resume Video");
        } else {
            remoteMediaPlayer.play(apiClient);
            videoControlButton.setText("Pause Video");
        }
    }

    /**
     * Loads the buffered MP4 with autoplay on. A failed result leaves isVideoLoaded false and the
     * label unchanged, so the next click retries startVideo; exceptions thrown by load are only
     * logged.
     */
    private void startVideo() {
        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, VIDEO_TITLE);

        MediaInfo mediaInfo = new MediaInfo.Builder(VIDEO_URL).setContentType(CONTENT_TYPE_MP4).setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setMetadata(mediaMetadata)
                .build();
        try {
            PendingResult<RemoteMediaPlayer.MediaChannelResult> pendingResult = remoteMediaPlayer.load(apiClient, mediaInfo, true);
            pendingResult.setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                @Override
                public void onResult(RemoteMediaPlayer.MediaChannelResult mediaChannelResult) {
                    if (mediaChannelResult.getStatus().isSuccess()) {
                        isVideoLoaded = true;
                        videoControlButton.setText("Pause Video");
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Exception while starting video", e);
        }
    }

    /**
     * Stopping the application and removing the channel callback come before disconnect, since
     * both calls go through the connected client. A second call with apiClient already null only
     * resets the device and flags.
     */
    private void tearDown() {
        if (apiClient != null) {
            if (applicationStarted) {
                try {
                    Cast.CastApi.stopApplication(apiClient);
                    if (remoteMediaPlayer != null) {
                        Cast.CastApi.removeMessageReceivedCallbacks(apiClient, remoteMediaPlayer.getNamespace());
                        remoteMediaPlayer = null;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Exception while stopping application", e);
                }
                // Reset even when stopApplication throws, so a later tearDown does not try to stop
                // it again.
                applicationStarted = false;
            }
            if (apiClient.isConnected()) {
                apiClient.disconnect();
            }
            apiClient = null;
        }
        selectedDevice = null;
        isVideoLoaded = false;
        isDeviceConnected = false;
    }

    public void onPause(boolean isFinishing) {
        // The callback is removed when the activity is finishing, with or without a device.
        // Otherwise it stays registered across the pause.
        if (isFinishing && mediaRouterCallback != null)
            mediaRouter.removeCallback(mediaRouterCallback);
    }

    /**
     * Restarts active scanning only while a device has been selected since the last tearDown.
     */
    public void onResume() {
        if (isDeviceConnected)
            mediaRouter.addCallback(mediaRouteSelector, mediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
    }

    public void onDestroy() {
        if (isDeviceConnected)
            tearDown();
    }

    /**
     * Handles the client's connection events. A first connection launches the receiver
     * application; a resumed connection only reattaches the media channel.
     */
    private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

        @Override
        public void onConnected(Bundle bundle) {
            if (waitingForReconnect) {
                waitingForReconnect = false;
                reconnectChannels(bundle);
            } else {
                try {
                    // Passing false for relaunch joins an instance that is already running instead
                    // of restarting it.
                    Cast.CastApi.launchApplication(apiClient, APP_ID, false).setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {
                        @Override
                        public void onResult(Cast.ApplicationConnectionResult applicationConnectionResult) {
                            Status status = applicationConnectionResult.getStatus();
                            if (status.isSuccess()) {
                                applicationStarted = true;
                                // Passes null because a fresh launch has no bundle, which skips
                                // the no-longer-running check.
                                reconnectChannels(null);
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "Exception while launching application in device", e);
                }
            }
        }

        private void reconnectChannels(Bundle bundle) {
            // After a suspension, the connection bundle can report that the receiver application
            // stopped meanwhile; the session is then torn down instead of reattached.
            if (bundle != null && bundle.getBoolean(Cast.EXTRA_APP_NO_LONGER_RUNNING)) {
                tearDown();
            } else {
                try {
                    // Registers the player as the handler for its namespace, which is what routes
                    // receiver status messages to onStatusUpdated.
                    Cast.CastApi.setMessageReceivedCallbacks(apiClient, remoteMediaPlayer.getNamespace(), remoteMediaPlayer);
                } catch (IOException e) {
                    Log.e(TAG, "Exception while connecting channels", e);
                }
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
            // The client keeps trying to reconnect by itself; this flag makes the following
            // onConnected take the reattach branch.
            waitingForReconnect = true;
        }
    }

    private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            // Any failure to connect discards the session, so the user has to select the route
            // again.
            tearDown();
        }
    }

    private class MediaRouterCallback extends MediaRouter.Callback {

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
            // Listener and player must exist before launchReceiver: CastOptions takes the
            // listener, and reconnectChannels uses the player's namespace.
            initCastClientListener();
            initRemoteMediaPlayer();
            // The CastDevice is read from the route's extras, where the cast route provider stores
            // it.
            selectedDevice = CastDevice.getFromBundle(info.getExtras());
            isDeviceConnected = true;

            launchReceiver();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
            tearDown();
            selectedDevice = null;
            isVideoLoaded = false;
            // Closes the discovery dialog if it is still open, so its buttons stop acting on a
            // session that no longer exists.
            if (dialog != null && dialog.isShowing())
                dialog.cancel();
        }
    }
}

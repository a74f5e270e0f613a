/*
 * Runs the camera preview screen: onCreate builds the buttons and capture controllers around one
 * parent view and posts updateFragment, which puts a fresh CalnevikCameraFragment in the container
 * and runs again on each camera switch or screen rotation. Shutter presses from the button and
 * from wear and speech topic messages pass through onShutterButtonPress into takePicture or video
 * start and stop. The flags isPictureTakeInProgress, isVideoRecordingInProgress and
 * canStopVideoRecording are shared by these paths and decide which actions may run. Choices are
 * saved in Preference and pushed to the fragment and to the CameraFeatures in GlobalContext, and
 * iconHandler hides the controls eight seconds after the last touch.
 */
package com.calnevik.magicpix.common.android.camera;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.AudioManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.calnevik.common.com.calnevik.common.camera.mode.CaptureMode;
import com.calnevik.common.com.calnevik.common.camera.mode.FlashMode;
import com.calnevik.magicpix.common.android.R;
import com.calnevik.magicpix.common.android.apps.AndroidApps;
import com.calnevik.magicpix.bitmap.BitmapLoader;
import com.calnevik.magicpix.callback.YesNoCallback;
import com.calnevik.magicpix.camera.CalnevikCameraFragment;
import com.calnevik.magicpix.camera.CameraFeatures;
import com.calnevik.magicpix.camera.HistogramCameraView;
import com.calnevik.magicpix.camera.controller.AutoFocusController;
import com.calnevik.magicpix.camera.controller.CameraModeController;
import com.calnevik.magicpix.camera.controller.CameraScreenModeController;
import com.calnevik.magicpix.camera.controller.CameraScreenModeController.ScreenMode;
import com.calnevik.magicpix.camera.controller.CameraTimerController;
import com.calnevik.magicpix.camera.controller.ContinuousPictureController;
import com.calnevik.magicpix.common.android.camera.controller.ExposureIsoController;
import com.calnevik.magicpix.camera.controller.ExtraFeatureController;
import com.calnevik.magicpix.common.android.camera.controller.SpeechController;
import com.calnevik.magicpix.camera.controller.VideoSnapshotController;
import com.calnevik.magicpix.camera.controller.VirtualFlashController;
import com.calnevik.magicpix.camera.mode.CaptureModePreviewScreen;
import com.calnevik.magicpix.camera.mode.FlashModePreviewScreen;
import com.calnevik.magicpix.camera.mode.GalleryMode;
import com.calnevik.magicpix.camera.mode.SceneMode;
import com.calnevik.magicpix.camera.settings.SettingsScreenActivity;
import com.calnevik.magicpix.config.DeviceConfig;
import com.calnevik.magicpix.filter.MediaFilter;
import com.calnevik.magicpix.gallery.MediaViewScreenActivity;
import com.calnevik.magicpix.global.GlobalContext;
import com.calnevik.magicpix.global.GlobalContextConfigurator;
import com.calnevik.magicpix.global.TypedKey;
import com.calnevik.magicpix.list.IconListViewAdapter;
import com.calnevik.magicpix.prefs.Preference;
import com.calnevik.magicpix.statistics.StatisticsEvent;
import com.calnevik.magicpix.topics.TopicEvents;
import com.calnevik.magicpix.topics.TopicListener;
import com.calnevik.magicpix.utils.AlertUtils;
import com.calnevik.magicpix.utils.FileUtils;
import com.calnevik.magicpix.utils.LocationUtils;
import com.calnevik.magicpix.utils.StringMessages;
import com.calnevik.magicpix.utils.StringUtils;
import com.calnevik.magicpix.wear.WearNotificationManager;
import com.calnevik.magicpix.widget.GridLines;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Main Activity class that creates the CameraFragment instance.
 * Also has the logic to update all the UI components
 */

public class CalnevikActivity extends FragmentActivity {
    
    /**
     * Used only as the "CameraMode" value in the statistics parameters of captured images and
     * videos, chosen by whether the front camera is enabled.
     */
    private static final String REAR_CAM = "Rear Cam";
    private static final String FRONT_CAM = "Front Cam";
    /**
     * Delays in milliseconds: one second is both the minimum video length before a stop is
     * accepted and how long the zoom label stays up; eight seconds is the icon auto-hide delay.
     */
    private static final int ONE_SECOND = 1000;
    private static final int EIGHT_SECONDS = 8000;
    /**
     * Compared in onActivityResult so that returning from the settings screen refreshes the views
     * whose visibility depends on settings.
     */
    public static final int SETTINGS_SCREEN_REQUEST_CODE = 1;
    /**
     * Replaced by a new instance each time updateFragment's posted runnable runs, so it is null
     * from onCreate until that first runnable has run, and callers must not keep an old reference.
     */
    private CalnevikCameraFragment fragment;
    
    /**
     * False from the start of a recording until a delayed runnable sets it one second later;
     * stopVideoRecording and onShutterButtonPress refuse to stop while it is false.
     */
    private boolean canStopVideoRecording = false;
    /**
     * Set just before fragment.takePicture and cleared by onTakePictureFinish, by a failed capture
     * or by updateFragment; while true, canTakePicture refuses a second capture.
     */
    private boolean isPictureTakeInProgress = false;
    /**
     * While true, toggleAllIconVisibility does nothing, orientation changes are ignored and back
     * and shutter presses stop the recording instead of their usual action.
     */
    private boolean isVideoRecordingInProgress = false;
    /**
     * The full-screen review of the last picture; a shutter press while it shows closes it instead
     * of taking a new picture.
     */
    private Dialog imageReviewDialog;
    /**
     * Holds the last ActivityInfo screen orientation seen by OnOrientationChange; it starts as
     * ORIENTATION_UNKNOWN, so the first real reading counts as a change and reloads the fragment.
     */
    private int displayOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    private OnOrientationChange onOrientationChange;
    
    private AutoFocusController autoFocus;
    private ContinuousPictureController continuousPicController;
    private VideoSnapshotController snapshotController;
    private CameraTimerController timer;
    private CameraModeController modeController;
    private ExposureIsoController expoIsoController;
    private ExtraFeatureController featureController;
    private SpeechController speechController;
    private VirtualFlashController virtualFlashController;
    /**
     * True from showModePopup until that popup is dismissed; the auto-hide runnable keeps
     * restarting instead of hiding icons while it is set.
     */
    private boolean isIconPopUpShowing = false;
    private HistogramCameraView histogramView;
    private GridLines gridLinesView;
    private WearNotificationManager notificationManager;
    private CameraScreenModeController screenModeController;
    private Preference prefs;
    
    private LinearLayout rightButtonLayout;
    private LinearLayout leftButtonLayout;
    private LinearLayout bottomButtonLayout;
    private LinearLayout topButtonLayout;
    private LinearLayout videoInfoLayout;
    
    private TextView zoomProgress;
    /**
     * The last hide runnable posted by updateZoomValue, kept so the next zoom update can remove it
     * before posting a new one.
     */
    private Runnable hideZoomValue;
    private ImageView flashModeButton;
    private ImageView hdrModeButton;
    /**
     * Non-null exactly while an auto-hide countdown is pending; isIconsShowing reads that as
     * "icons are showing", and stopIconVisibilityHandler sets it back to null.
     */
    private Handler iconHandler;
    private ImageView switchCamera;
    private TextView batteryLevel;
    private TextView remainingStorage;
    /**
     * Set when the screen is paused without finishing or when quitApp runs, cleared in onResume.
     */
    private boolean isScreenPaused = false;
    /**
     * Lets onDestroy know whether batteryInfoReceiver still needs unregistering, since onResume
     * registers it and onPause may already have removed it.
     */
    private boolean isBatteryReceiverRegistered = false;
    /**
     * The ringer mode and system volume the user had before disableShutterSound, restored by
     * enableShutterSound; null while the sound is not muted.
     */
    private Integer ringerModeBeforeMute;
    /**
     * Only meaningful while ringerModeBeforeMute is non-null; written together with it in
     * disableShutterSound.
     */
    private int systemVolumeBeforeMute;

    /**
     * Turns speech results into camera actions. Topic callbacks are handed to runOnUiThread
     * because the actions touch views; "speech.shutter" skips the access check since
     * onShutterButtonPress applies its own checks per capture mode.
     */
    private final TopicListener<String> speechInputListener = new TopicListener<String>() {

        @Override
        public void onPublish(TypedKey<String> topic, final String msg) {

            if (topic.equals(TopicEvents.SPEECH_INPUT_EVENT)) {
                Map<String, String> param = new HashMap<String, String>();
                param.put("InputSpeech", StringUtils.formatFlurryParams(msg));

                // The statistics event is recorded for every speech message on this topic,
                // including ones the switch below does not handle.
                GlobalContext.get(GlobalContext.STATISTICS).recordEvent(
                    StatisticsEvent.SPEECH_INPUT_EVENT, param);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (msg.equals("speech.shutter")) {
                            onShutterButtonPress();
                        } else {
                            // canAccessControlsGlobally runs canTakePicture, which can show its
                            // own busy toast, so the user may see that toast followed by the
                            // no-access one.
                            if (!canAccessControlsGlobally()) {
                                AlertUtils.showToast(getString(R.string.speech_no_access));
                            } else {
                                // Any other message string matches no case and is dropped without
                                // feedback.
                                switch (msg) {

                                case "speech.video.mode" :
                                    updateCaptureModeStatus(CaptureMode.VIDEO);
                                    break;

                                case "speech.image.mode" :
                                    updateCaptureModeStatus(CaptureMode.IMAGE);
                                    break;

                                case "speech.camera.switch" :
                                    activateCameraSwitch();
                                    break;
                                }
                            }
                        }
                    }

                });
            }
        }

    };

    /**
     * Maps wear button messages to the same actions as the on-screen controls. The shutter passes
     * straight through; every other message needs canAccessControlsGlobally, and flash choices go
     * through checkAndUpdateFlashStatus so modes the camera cannot use are ignored.
     */
    private final TopicListener<String> wearClickListener = new TopicListener<String>() {

        @Override
        public void onPublish(TypedKey<String> topic, final String msg) {

            if (topic.equals(TopicEvents.WEAR_BUTTON_PRESS)) {
                Map<String, String> param = new HashMap<String, String>();
                param.put("ClickedItem", StringUtils.formatFlurryParams(msg));
                // The statistics service is looked up twice; the event is recorded only when it is
                // present.
                if (GlobalContext.get(GlobalContext.STATISTICS) != null) GlobalContext.get(
                    GlobalContext.STATISTICS).recordEvent(StatisticsEvent.WEAR_CLICK_EVENT, param);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (msg.equals("shutter.click")) {
                            onShutterButtonPress();
                        } else {
                            if (!canAccessControlsGlobally()) {
                                AlertUtils.showToast(getString(R.string.wear_no_access));
                            } else if (msg.equals("flash.auto.mode.click")) {
                                checkAndUpdateFlashStatus(FlashMode.FLASH_AUTO);
                            } else if (msg.equals("flash.off.mode.click")) {
                                checkAndUpdateFlashStatus(FlashMode.FLASH_OFF);
                            } else if (msg.equals("flash.on.mode.click")) {
                                checkAndUpdateFlashStatus(FlashMode.FLASH_ON);
                            } else if (msg.equals("flash.torch.mode.click")) {
                                checkAndUpdateFlashStatus(FlashMode.FLASH_TORCH);
                            } else if (msg.equals("capture.image.mode.click")) {
                                updateCaptureModeStatus(CaptureMode.IMAGE);
                            } else if (msg.equals("capture.video.mode.click")) {
                                updateCaptureModeStatus(CaptureMode.VIDEO);
                            } else if (msg.equals("capture.rear.mode.click")) {
                                // The rear and front messages each switch only when the other
                                // camera is active, so sending "capture.rear.mode.click" twice
                                // leaves the rear camera on rather than toggling back.
                                if (prefs.getCameraSettings().isFFCEnabled()) {
                                    activateCameraSwitch();
                                }
                            } else if (msg.equals("capture.front.mode.click")) {
                                if (!prefs.getCameraSettings().isFFCEnabled()) {
                                    activateCameraSwitch();
                                }
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Accepts the requested mode only if it appears in the modes FlashMode.getAvailableModes
     * allows for the saved capture mode and the camera's supported flash modes; otherwise nothing
     * changes and no message is shown.
     */
    private void checkAndUpdateFlashStatus(FlashMode flashMode) {

        List<FlashMode> availableFlashModes = FlashMode
            .getAvailableModes(prefs.getCameraSettings().getCaptureMode(), GlobalContext.<CameraFeatures>get(
                GlobalContext.CAMERA_FEATURES).getSupportedFlashModes());
        if (availableFlashModes.contains(flashMode)) {
            updateFlashStatus(flashMode);
        }
    }

    /**
     * performClick runs the switchCamera listener from onCreate, which toggles the front camera
     * preference and rebuilds the fragment; the icons are then shown and the hide countdown
     * restarted as a touch would.
     */
    private void activateCameraSwitch() {

        switchCamera.performClick();
        toggleAllIconVisibility(View.VISIBLE);
        restartIconVisibilityHandler();
    }

    /**
     * True only when canTakePicture passes (fragment visible, no capture, autofocus or timer in
     * progress), no video is recording and no review dialog is up.
     */
    private boolean canAccessControlsGlobally() {

        return canTakePicture() && !isVideoRecordingInProgress && !isImageReviewInProgress();
    }

    /**
     * Relies on iconHandler being null after the auto-hide has fired or while recording, since
     * stopIconVisibilityHandler clears it in both cases.
     */
    private boolean isIconsShowing() {

        return iconHandler != null;
    }

    public boolean isScreenPaused() {

        return isScreenPaused;
    }

    /**
     * Order matters here: GlobalContextConfigurator must run before prefs is read,
     * screenModeController must exist before registerAllViews and the update methods that query
     * advanced mode, and the fragment is only created at the end when a camera exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        GlobalContextConfigurator.onActivityCreate(this);
        prefs = GlobalContext.get(GlobalContext.PREFS);
        setContentView(R.layout.activity_main);
        View parentView = findViewById(R.id.parent_view);
        screenModeController = new CameraScreenModeController(this, parentView);
        // Every view registered here must already be inflated by setContentView above, because the
        // ids are looked up in the activity layout.
        registerAllViews();

        // Opens the live-stream package if it is installed, replacing this screen; otherwise it
        // opens that package's store page and this screen stays.
        ImageView castView = (ImageView) findViewById(R.id.cast_view);
        castView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                String pckg = "com.calnevik.magicpix.livestream";
                Intent intent = getPackageManager().getLaunchIntentForPackage(pckg);
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    // This screen finishes without quitApp, so the wear notification and topic
                    // subscriptions are left to onPause and onDestroy.
                    finish();
                } else {

                    Intent storeIntent = new Intent(Intent.ACTION_VIEW);
                    storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The package name is appended directly to the prefix from
                    // AndroidApps.getGooglePlayUrl, so that prefix has to end where a package id
                    // belongs.
                    storeIntent.setData(Uri.parse(AndroidApps.getGooglePlayUrl(getApplicationContext()) + pckg));
                    startActivity(storeIntent);
                }
            }
        });
        // Each controller gets this activity and the shared parent view; the exposure and ISO
        // controller also takes screenModeController because its views depend on the screen mode.
        timer = new CameraTimerController(this, parentView);
        autoFocus = new AutoFocusController(this, parentView);
        modeController = new CameraModeController(this, parentView);
        featureController = new ExtraFeatureController(this, parentView);
        expoIsoController = new ExposureIsoController(this, parentView, screenModeController);
        continuousPicController = new ContinuousPictureController(this, parentView);
        snapshotController = new VideoSnapshotController(this, parentView);
        virtualFlashController = new VirtualFlashController(this, parentView);
        batteryLevel = (TextView) findViewById(R.id.battery_level);
        remainingStorage = (TextView) findViewById(R.id.remaining_storage);
        // Needs remainingStorage, prefs and screenModeController to be set already, which is why
        // it comes after the findViewById just above.
        updateRemainingStorage();
        zoomProgress = (TextView) findViewById(R.id.zoom_value);
        histogramView = (HistogramCameraView) findViewById(R.id.histogram_view);
        gridLinesView = (GridLines) findViewById(R.id.grid_lines);
        ImageView shutter = (ImageView) findViewById(R.id.shutter_button);
        shutter.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                onShutterButtonPress();
            }
        });
        flashModeButton = (ImageView) findViewById(R.id.flash_mode_button);
        // Must follow the assignment of flashModeButton, because updateFlashModeButton does
        // nothing while that field is null.
        updateFlashModeButton();
        hdrModeButton = (ImageView) findViewById(R.id.hdr_mode);
        // Hidden rather than removed so the layout keeps its spacing; updateHDRModeButton later
        // also sets it visible or invisible from the camera features.
        if (!GlobalContext.<DeviceConfig>get(GlobalContext.DEVICE_CONFIG).isHDRModeSupported()) {
            hdrModeButton.setVisibility(View.INVISIBLE);
        }
        hdrModeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                // CameraFeatures is absent until the camera has reported its features, so a tap
                // before that only shows the not-ready message.
                if(GlobalContext.<CameraFeatures>get(GlobalContext.CAMERA_FEATURES)==null)
                {
                    AlertUtils.showShortToast(StringMessages.get(R.string.camera_not_ready));
                }
                else {

                // A burst in progress is cancelled before the scene mode changes underneath it.
                if (continuousPicController != null && continuousPicController.isRunning()) {
                    continuousPicController.cancel();
                }

                // Toggles between HDR and SceneMode.getDefault(); the icon is set for the new
                // state, so leaving HDR shows the plain icon and entering it shows the selected
                // one.
                boolean isHDRMode = prefs.getCameraSettings().getSceneMode() ==
                    SceneMode.HDR;
                hdrModeButton.setImageResource(isHDRMode ? R.drawable.hdr_mode
                    : R.drawable.hdr_mode_selected);
                SceneMode mode = isHDRMode ? SceneMode.getDefault() : SceneMode.HDR;
                prefs.getCameraSettings().saveSceneMode(mode);
                GlobalContext.<CameraFeatures>get(GlobalContext.CAMERA_FEATURES)
                    .updateSceneMode(mode);
                // The new scene mode is saved, written into the shared CameraFeatures and then the
                // full parameter set is handed to the fragment to apply to the camera.
                fragment.reloadCameraParams(GlobalContext.<CameraFeatures>get(
                    GlobalContext.CAMERA_FEATURES).getParams());
            }}
        });
        flashModeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                restartIconVisibilityHandler();
                // With virtual flash (front camera and no hardware flash) the button hands off to
                // the virtual flash controller instead of offering a list of flash modes.
                if (isVirtualFlashOn()) {
                    virtualFlashController.onFlashButtonPress();
                } else {
                    showFlashModePopUp(flashModeButton);
                }
            }
        });
        final ImageView captureModeButton = (ImageView) findViewById(R.id.capture_mode_button);
        updateCaptureModeButton();
        captureModeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                restartIconVisibilityHandler();
                showCameraModePopUp(captureModeButton);
            }
        });
        ImageView mediaButton = (ImageView) findViewById(R.id.media_button);
        mediaButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // With the phone's gallery chosen, the newest file opens there. Otherwise the
                // gallery opens on the folder of the newest picture. It falls back to the
                // photo directory when there is no picture or the parent path is missing or empty.
                File latestPic = FileUtils.getLatestPic();
                if (latestPic != null && prefs.getDefaultGallery() == GalleryMode.PHONE_GALLERY) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(latestPic),
                        new MediaFilter().isVideoFile(latestPic) ? "video/*" : "image/*");
                    startActivity(intent);
                    return;
                }
                String albumPath = latestPic != null ? latestPic.getParent() : null;
                albumPath =
                    albumPath == null || albumPath.isEmpty() ?
                        FileUtils.getPhotoDirectoryFile().getAbsolutePath() :
                        albumPath;
                // The in-app viewer opens the album folder at position 0.
                Intent intent = new Intent(CalnevikActivity.this, MediaViewScreenActivity.class);
                intent.putExtra("album.image.position", 0);
                intent.putExtra("album.path", albumPath);
                startActivity(intent);
            }
        });
        updateMediaButton();
        switchCamera = (ImageView) findViewById(R.id.switch_camera);
        // Without a front camera the switch button is removed from the layout with GONE.
        switchCamera.setVisibility(CameraFeatures.hasFrontCam(getApplicationContext())
            ? View.VISIBLE : View.GONE);
        switchCamera.setImageResource(prefs.getCameraSettings().isFFCEnabled()
            ? R.drawable.camera_icon_front_preview_screen : R.drawable.camera_icon_back_preview_screen);
        switchCamera.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                restartIconVisibilityHandler();
                // A burst is paused rather than cancelled during a camera switch.
                if (continuousPicController != null && continuousPicController.isRunning()) {
                    continuousPicController.pause();
                }
                // The virtual flash controller is told about the switch before the front camera
                // preference is toggled.
                virtualFlashController.onCameraSwitch();
                prefs.getCameraSettings().toggleFFCStatus();
                switchCamera.setImageResource(prefs.getCameraSettings().isFFCEnabled()
                    ? R.drawable.camera_icon_front_preview_screen : R.drawable.camera_icon_back_preview_screen);
                // The new fragment reads the toggled preference, which is why the toggle and icon
                // update come first.
                updateFragment();
                if (expoIsoController != null) {
                    expoIsoController.updateViewStatus();
                }
            }
        });
        ImageView settingsView = (ImageView) findViewById(R.id.settings);
        settingsView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                Intent intent = new Intent(CalnevikActivity.this, SettingsScreenActivity.class);
                // Started for a result so that onActivityResult can refresh the geo-tag, focal
                // length, battery and storage views afterwards.
                startActivityForResult(intent, SETTINGS_SCREEN_REQUEST_CODE);
            }
        });
        final ImageView geoTagging = (ImageView) findViewById(R.id.geo_tag);
        updateGeoTaggingView();
        geoTagging.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The confirmation text names the action that will happen, based on the current
                // saved status.
                String message =
                    prefs.getGeoTaggingStatus() ? StringMessages.get(R.string.disable_geo_tagging) :
                        StringMessages.get(R.string.enable_geo_tagging);
                        AlertUtils.showYesNoDialog(CalnevikActivity.this, geoTagging, message,
                            new YesNoCallback() {

                                @Override
                                public void onYes() {

                                    // When turning geo-tagging on without any last known location,
                                    // a second dialog offers the location settings screen;
                                    // declining it saves false again and refreshes the view.
                                    Location location = LocationUtils.getLastKnownLocation();
                                    boolean enableGeoTagging = !prefs.getGeoTaggingStatus();
                                    if (location == null && enableGeoTagging) {
                                        AlertUtils.showYesNoDialog(CalnevikActivity.this, geoTagging,
                                            StringMessages.get(R.string.turn_on_gps), new YesNoCallback() {

                                                @Override
                                                public void onYes() {

                                                    startActivity(new Intent(
                                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                                }

                                                @Override
                                                public void onNo() {

                                                    prefs.saveGeoTaggingStatus(false);
                                                    updateGeoTaggingView();
                                                }
                                            });
                                    }
                                    // The dialog above returns at once, so the new status is saved
                                    // here straight away; a later "no" in that dialog overwrites
                                    // it with false.
                                    prefs.saveGeoTaggingStatus(enableGeoTagging);
                                    geoTagging.setSelected(enableGeoTagging);
                                }

                                @Override
                                public void onNo() {

                                }
                            });
            }
        });
        // Tapping the background of any of these edge layouts brings the icons back and restarts
        // the hide countdown, through setButtonLayoutListener.
        topButtonLayout = (LinearLayout) findViewById(R.id.top_button_layout);
        setButtonLayoutListener(topButtonLayout);
        bottomButtonLayout = (LinearLayout) findViewById(R.id.bottom_button_layout);
        setButtonLayoutListener(bottomButtonLayout);
        rightButtonLayout = (LinearLayout) findViewById(R.id.right_button_layout);
        setButtonLayoutListener(rightButtonLayout);
        leftButtonLayout = (LinearLayout) findViewById(R.id.left_button_layout);
        setButtonLayoutListener(leftButtonLayout);
        videoInfoLayout = (LinearLayout) findViewById(R.id.video_record_info);
        // The recording info starts hidden; startVideoRecording shows it and the stop paths hide
        // it again.
        toggleIconVisibility(videoInfoLayout, View.INVISIBLE);
        setButtonLayoutListener((LinearLayout) findViewById(R.id.left_button_layout));
        // Begins the first eight-second countdown after which the controls hide.
        startIconVisibilityHandler();
        // Without a camera the screen shows a message and finishes before the orientation
        // listener, speech controller or fragment are created, so those stay null.
        if (!CameraFeatures.hasCamera(getApplicationContext())) {
            AlertUtils.showToast(StringMessages.get(R.string.app_not_supported));
            finish();
        } else {
            if (prefs.isWearEnabled()) {
                notificationManager = new WearNotificationManager(this);
                notificationManager.showNotificationOnWear();
            }
            // The listener's constructor disables it, so it starts reporting only from this enable
            // call.
            onOrientationChange = new OnOrientationChange(this);
            onOrientationChange.enable();
            speechController = new SpeechController(this, parentView);
            updateFragment();
            toggleAllIconVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the usable bytes of the app's external files folder and shows them through
     * readableByteCount, but only when the preference is on and advanced mode is active; otherwise
     * the view is removed with GONE.
     */
    private void updateRemainingStorage() {

        File fileDir = new File(getExternalFilesDir(null).toString());
        long freeSpace = fileDir.getUsableSpace();
        if (prefs.isFreeMemoryViewEnabled()) {
            remainingStorage.setText(readableByteCount(freeSpace));
            remainingStorage.setVisibility(screenModeController.isAdvancedModeOn() ? View.VISIBLE
                : View.GONE);
        } else {
            remainingStorage.setVisibility(View.GONE);
        }
    }

    /**
     * Sorts each control into the NORMAL or PRO group of screenModeController, which uses these
     * groups when screen mode visibility is updated.
     */
    private void registerAllViews() {

        screenModeController.registerView(ScreenMode.NORMAL,
            findViewById(R.id.screen_mode_selector));
        screenModeController.registerView(ScreenMode.NORMAL, findViewById(R.id.settings));
        screenModeController.registerView(ScreenMode.NORMAL, findViewById(R.id.flash_mode_button));
        screenModeController.registerView(ScreenMode.NORMAL, findViewById(R.id.media_button));
        screenModeController.registerView(ScreenMode.NORMAL,
            findViewById(R.id.capture_mode_button));
        screenModeController.registerView(ScreenMode.PRO, findViewById(R.id.iso_info_layout));
        screenModeController.registerView(ScreenMode.PRO, findViewById(R.id.exposure_info_layout));
        screenModeController.registerView(ScreenMode.PRO, findViewById(R.id.focal_length));
        screenModeController.registerView(ScreenMode.PRO, findViewById(R.id.mic));
        screenModeController.registerView(ScreenMode.PRO, findViewById(R.id.cast_view));
        screenModeController.registerView(ScreenMode.PRO, findViewById(R.id.extra_features));
        screenModeController.registerView(ScreenMode.PRO,
            findViewById(R.id.continuous_picture_mode_button));
        screenModeController.registerView(ScreenMode.PRO, findViewById(R.id.camera_mode_button));
        screenModeController.registerView(ScreenMode.PRO, findViewById(R.id.geo_tag));
        screenModeController.registerView(ScreenMode.PRO, findViewById(R.id.hdr_mode));
        screenModeController.registerView(ScreenMode.PRO, findViewById(R.id.timer_view));
        screenModeController.registerView(ScreenMode.PRO, findViewById(R.id.battery_level));
        screenModeController.registerView(ScreenMode.PRO, findViewById(R.id.remaining_storage));
    }

    /**
     * Each call removes the pending hide task before posting a new one, so during a run of zoom
     * changes the label stays up until one second after the last one; zoom 3 shows "3X".
     */
    public void updateZoomValue(int zoom) {

        zoomProgress.removeCallbacks(hideZoomValue);
        zoomProgress.setVisibility(View.VISIBLE);
        zoomProgress.setText(String.valueOf(zoom) + "X");
        hideZoomValue = new Runnable() {

            @Override
            public void run() {

                zoomProgress.setVisibility(View.GONE);
            }
        };
        zoomProgress.postDelayed(hideZoomValue, ONE_SECOND);
    }

    /**
     * Only the settings request is handled; each refresh rereads preferences that the settings
     * screen may have changed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SETTINGS_SCREEN_REQUEST_CODE) {
            updateGeoTaggingView();
            updateFocalLengthView();
            updateBatteryLevelView();
            updateRemainingStorage();
        }
    }

    /**
     * Posts its work to the UI thread so it can be called from any thread. Nothing is updated
     * until CameraFeatures is available; then the flash button, switch button, HDR button and the
     * info views are refreshed.
     */
    public void showAvailableCameraFeatures() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                CameraFeatures features = GlobalContext.<CameraFeatures>get(GlobalContext.CAMERA_FEATURES);
                if (features != null) {
                    if (flashModeButton != null) {
                        // The flash button is shown when the camera has a flash or virtual flash
                        // is on, with the virtual flash icon in the second case and the saved
                        // mode's icon otherwise.
                        flashModeButton
                        .setVisibility(features.hasFlash() || isVirtualFlashOn() ? View.VISIBLE
                            : View.GONE);
                        flashModeButton
                        .setImageResource(isVirtualFlashOn() ?
                            R.drawable.virtual_flash_icon :
                            FlashModePreviewScreen.fromMode(
                                prefs.getCameraSettings().getFlashMode().getMode())
                            .getIconId());
                    }
                    if (switchCamera != null) {
                        // Here a missing front camera makes the button INVISIBLE, keeping its
                        // space, unlike the GONE used in onCreate.
                        switchCamera
                        .setVisibility(CameraFeatures.hasFrontCam(getApplicationContext()) ?
                            View.VISIBLE : View.INVISIBLE);
                    }
                    updateHDRModeButton();
                    updateFocalLengthView();
                    updateBatteryLevelView();
                    updateRemainingStorage();
                    if (expoIsoController != null) {
                        expoIsoController.updateViewStatus();
                    }
                }
            }
        });
    }

    /**
     * False until CameraFeatures is known, so before the camera is ready the flash button acts as
     * the ordinary flash mode picker.
     */
    private boolean isVirtualFlashOn() {

        return prefs.getCameraSettings().isFFCEnabled() &&
            GlobalContext.get(GlobalContext.CAMERA_FEATURES) != null &&
            !GlobalContext.<CameraFeatures>get(GlobalContext.CAMERA_FEATURES)
            .hasFlash();
    }

    /**
     * The selected state mirrors the saved geo-tag status; the icon keeps its space and is only
     * visible in advanced mode.
     */
    public void updateGeoTaggingView() {

        ImageView geoTag = (ImageView) findViewById(R.id.geo_tag);
        geoTag.setSelected(prefs.getGeoTaggingStatus());
        geoTag.setVisibility(screenModeController.isAdvancedModeOn() ? View.VISIBLE
            : View.INVISIBLE);
    }

    /**
     * The text is filled in by batteryInfoReceiver; here only visibility is set, shown only with
     * the preference on and advanced mode active.
     */
    private void updateBatteryLevelView() {

        if (prefs.isBatteryInfoViewEnabled()) {
            batteryLevel.setVisibility(screenModeController.isAdvancedModeOn() ? View.VISIBLE
                : View.GONE);
        } else {
            batteryLevel.setVisibility(View.GONE);
        }

    }

    /**
     * Shows "F" with the formatted focal length, using 0 when CameraFeatures is missing; it is
     * visible only when the preference is on, icons are showing and advanced mode is active.
     */
    private void updateFocalLengthView() {

        CameraFeatures cameraFeatures = GlobalContext.get(GlobalContext.CAMERA_FEATURES);
        TextView focalLengthView = (TextView) findViewById(R.id.focal_length);
        if (prefs.isFocalLengthViewEnabled()) {
            focalLengthView.setText("F" +
                StringUtils
                .formatStaticInfoValue(cameraFeatures != null ? cameraFeatures.getFocalLength()
                    : 0));
            focalLengthView
            .setVisibility(isIconsShowing() && screenModeController.isAdvancedModeOn() ?
                View.VISIBLE :
                View.GONE);
        } else {
            focalLengthView.setVisibility(View.GONE);
        }

    }

    /**
     * Uses the orientation stored in DeviceConfig, not the live sensor reading that
     * OnOrientationChange uses.
     */
    private boolean isPortraitMode() {

        return GlobalContext.<DeviceConfig>get(GlobalContext.DEVICE_CONFIG)
            .getCurrentScreenOrientation() ==
            Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Returns without change while the features, the button or the device config is missing. The
     * button is offered only when the camera reports HDR and the device config supports it, and
     * then only in advanced mode.
     */
    public void updateHDRModeButton() {

        CameraFeatures features = GlobalContext.<CameraFeatures>get(GlobalContext.CAMERA_FEATURES);
        if (features == null || hdrModeButton == null ||
            GlobalContext.get(GlobalContext.DEVICE_CONFIG) == null) {
            return;
        }
        if (features.hasHDRMode() &&
            GlobalContext.<DeviceConfig>get(GlobalContext.DEVICE_CONFIG).isHDRModeSupported()) {
            hdrModeButton
            .setVisibility(screenModeController.isAdvancedModeOn() ?
                View.VISIBLE
                : View.INVISIBLE);
            hdrModeButton.setImageResource(prefs.getCameraSettings().getSceneMode() == SceneMode.HDR
                ? R.drawable.hdr_mode_selected : R.drawable.hdr_mode);
        } else {
            hdrModeButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Looks up the button by id each time, so it can run in onCreate before any field holds it.
     */
    private void updateCaptureModeButton() {

        CaptureModePreviewScreen mode = CaptureModePreviewScreen.fromMode(prefs.getCameraSettings()
            .getCaptureMode().getMode());
        ImageView captureMode = (ImageView) findViewById(R.id.capture_mode_button);
        captureMode.setImageResource(mode.getIconId());
    }

    /**
     * The null check lets this be called before flashModeButton is assigned; the icon follows the
     * saved flash mode.
     */
    private void updateFlashModeButton() {

        if (flashModeButton != null) {
            FlashModePreviewScreen flashMode = FlashModePreviewScreen.fromMode(prefs
                .getCameraSettings().getFlashMode().getMode());
            flashModeButton.setImageResource(flashMode.getIconId());
        }
    }

    /**
     * Sets the recording flags before the icons are hidden. toggleAllIconVisibility is a no-op
     * while isVideoRecordingInProgress is true, so the icons stay hidden until stopVideoRecording
     * shows them directly, or until a failed start clears the flag and shows them.
     */
    private void startVideoRecording() {

        // Both flags are set before anything else so that the icon changes below are not undone by
        // toggleAllIconVisibility.
        canStopVideoRecording = false;
        isVideoRecordingInProgress = true;
        // With speech recognition on, recognition is cancelled for the recording and a toast about
        // it appears one second later.
        if (speechController != null &&
            GlobalContext.get(GlobalContext.RUN_TIME_CONFIG).isSpeechRecognitionOn()) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    AlertUtils.showToast(StringMessages.get(R.string.cancel_voice_video_record_progress));
                }
            }, ONE_SECOND);
            speechController.cancelSpeechRecognition();
        }
        // The saved flash mode is pushed to the camera before recording starts.
        setUpModes();
        // Stopping the countdown also nulls iconHandler, so isIconsShowing reports false during
        // recording.
        stopIconVisibilityHandler();
        if (!prefs.isSoundEnabled()) {
            disableShutterSound();
        }
        // The four control layouts are hidden directly, because toggleAllIconVisibility ignores
        // calls once the recording flag is set.
        toggleIconVisibility(rightButtonLayout, View.INVISIBLE);
        toggleIconVisibility(leftButtonLayout, View.INVISIBLE);
        toggleIconVisibility(bottomButtonLayout, View.INVISIBLE);
        toggleIconVisibility(topButtonLayout, View.INVISIBLE);
        toggleIconVisibility(videoInfoLayout, View.VISIBLE);
        try {
            fragment.record();
            // Posted so the chronometer, the landscape lock and the snapshot controller are
            // started only after record has returned without throwing.
            new Handler().post(new Runnable() {

                @Override
                public void run() {

                    Chronometer chronoMeter = (Chronometer) findViewById(R.id.recording_timer_view);
                    chronoMeter.setBase(SystemClock.elapsedRealtime());
                    chronoMeter.start();
                    fragment.lockToLandscape(true);
                    snapshotController.onVideoRecordingStarted();
                }
            });
            // After this one-second delay a stop is accepted; earlier presses get the minimum
            // recording time message.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    canStopVideoRecording = true;
                }
            }, ONE_SECOND);

        } catch (Exception error) {
            // A failed start clears the flag first so that toggleAllIconVisibility shows the
            // controls again, then sound is restored if it was muted.
            isVideoRecordingInProgress = false;
            toggleIconVisibility(videoInfoLayout, View.INVISIBLE);
            toggleAllIconVisibility(View.VISIBLE);
            restartIconVisibilityHandler();
            if (!prefs.isSoundEnabled()) {
                enableShutterSound();
            }
            AlertUtils.showToast(StringMessages.get(R.string.error_recording_video));
            GlobalContext.get(GlobalContext.STATISTICS).recordError(
                "Error on recording video", error.getMessage(), "");
        }
    }

    /**
     * Only cameras with a hardware flash get the mode pushed; with virtual flash the fragment is
     * not asked to set one.
     */
    private void setUpModes() {

        CameraFeatures features = GlobalContext.<CameraFeatures>get(GlobalContext.CAMERA_FEATURES);
        if (features != null && features.hasFlash()) {
            fragment.setFlashMode(prefs.getCameraSettings().getFlashMode().getMode());
        }
    }

    /**
     * Does nothing unless the minimum time has passed and the fragment reports it is recording, so
     * a back press in the first second is ignored.
     */
    private void stopVideoRecording() {

        if (canStopVideoRecording && fragment.isRecording()) {
            try {
                fragment.stopRecording();
                // The UI reset is posted and skipped if the global context has been cleared in the
                // meantime, as quitApp does on exit.
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {

                        if (GlobalContext.getContext() != null) {
                            // Cleared before the layouts are shown so the later
                            // restartIconVisibilityHandler and toggle calls work normally again.
                            isVideoRecordingInProgress = false;
                            updateMediaButton();
                            snapshotController.onVideoRecordingStopped();
                            ((Chronometer) findViewById(R.id.recording_timer_view)).stop();
                            toggleIconVisibility(rightButtonLayout, View.VISIBLE);
                            toggleIconVisibility(leftButtonLayout, View.VISIBLE);
                            toggleIconVisibility(bottomButtonLayout, View.VISIBLE);
                            toggleIconVisibility(topButtonLayout, View.VISIBLE);
                            toggleIconVisibility(videoInfoLayout, View.INVISIBLE);
                            restartIconVisibilityHandler();
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("CameraMode", prefs
                                .getCameraSettings().isFFCEnabled() ? FRONT_CAM :
                                    REAR_CAM);
                            params.put("FlashMode",
                                prefs.getCameraSettings().getFlashMode().getMode());
                            GlobalContext.get(GlobalContext.STATISTICS).recordEvent(
                                StatisticsEvent.CAPTURED_VIDEO, params);
                            fragment.lockToLandscape(false);
                            // Sound is restored one more posted step later, after the landscape
                            // lock has been lifted.
                            new Handler().post(new Runnable() {

                                @Override
                                public void run() {

                                    if (!prefs.isSoundEnabled()) {
                                        enableShutterSound();
                                    }
                                }
                            });
                        }
                    }
                });

            } catch (IOException e) {
                // When stopping throws, everything is reset at once instead of in a posted step,
                // and the landscape lock is lifted here too.
                isVideoRecordingInProgress = false;
                snapshotController.onVideoRecordingStopped();
                ((Chronometer) findViewById(R.id.recording_timer_view)).stop();
                toggleIconVisibility(videoInfoLayout, View.INVISIBLE);
                toggleAllIconVisibility(View.VISIBLE);
                restartIconVisibilityHandler();
                fragment.lockToLandscape(false);
                if (!prefs.isSoundEnabled()) {
                    enableShutterSound();
                }
                AlertUtils.showToast(StringMessages.get(R.string.error_recording_video));
                GlobalContext.get(GlobalContext.STATISTICS).recordError(
                    "Error on stopping video", e.getMessage(), "");
            }
            // Runs after both the success and the failure path, so the free space shown accounts
            // for the new file.
            updateRemainingStorage();
        }
    }

    /**
     * Lists only the flash modes FlashMode.getAvailableModes allows for the current capture mode
     * and camera; an empty list gives a message instead of a popup.
     */
    private void showFlashModePopUp(final ImageView flashModeButton) {

        if(GlobalContext.<CameraFeatures>get(GlobalContext.CAMERA_FEATURES)==null)
        {
            AlertUtils.showShortToast(StringMessages.get(R.string.camera_not_ready));
        }
        else {

        final List<Integer> icons = new ArrayList<>();
        for (FlashMode flashMode : FlashMode.getAvailableModes(prefs.getCameraSettings()
            .getCaptureMode(),
            GlobalContext.<CameraFeatures>get(GlobalContext.CAMERA_FEATURES)
            .getSupportedFlashModes())) {
            icons.add(flashMode.getIconId());
        }
        if (icons.isEmpty()) {
            AlertUtils.showShortToast(StringMessages.get(R.string.no_flash_mode_available));
        } else {
            OnItemClickListener clickListener = new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> list, View view, int position, long arg3) {

                    // The tapped row's icon id is mapped back to its mode, and the popup is
                    // fetched from the list tag set in showModePopup.
                    updateFlashStatus(FlashMode.fromIcon(icons.get(position)));
                    ((PopupWindow) list.getTag()).dismiss();
                }
            };
            showModePopup(flashModeButton, icons, clickListener, true);
        }
    }}

    /**
     * The choice is saved even without a hardware flash; the camera and the shared parameters are
     * only updated when a flash exists, while the button icon changes either way.
     */
    private void updateFlashStatus(FlashMode flashMode) {

        prefs.getCameraSettings().saveFlashMode(flashMode);
        CameraFeatures features = GlobalContext.<CameraFeatures>get(GlobalContext.CAMERA_FEATURES);
        if (features != null && features.hasFlash()) {
            fragment.setFlashMode(flashMode.getMode());
            features.getParams().setFlashMode(flashMode.getMode());
        }
        FlashModePreviewScreen mode = FlashModePreviewScreen.fromMode(flashMode.getMode());
        flashModeButton.setImageResource(mode.getIconId());
        toggleAllIconVisibility(View.VISIBLE);
        restartIconVisibilityHandler();
    }

    /**
     * Unlike the flash list, every CaptureMode value is offered, with no filtering.
     */
    private void showCameraModePopUp(final ImageView captureModeButton) {

        final List<Integer> icons = new ArrayList<>();
        for (CaptureMode captureMode : CaptureMode.values()) {
            icons.add(captureMode.getIconId());
        }
        OnItemClickListener clickListener = new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> list, View view, int position, long arg3) {

                CaptureMode captureMode = CaptureMode.fromIcon(icons.get(position));
                updateCaptureModeStatus(captureMode);
                ((PopupWindow) list.getTag()).dismiss();
            }
        };
        showModePopup(captureModeButton, icons, clickListener, false);
    }

    /**
     * Saves the mode and refreshes the flash and capture buttons and the exposure and ISO views
     * from the saved preferences, then shows the icons and restarts the countdown.
     */
    private void updateCaptureModeStatus(CaptureMode captureMode) {

        prefs.getCameraSettings().saveCaptureMode(captureMode);
        updateFlashModeButton();
        updateCaptureModeButton();
        if (expoIsoController != null) {
            expoIsoController.updateViewStatus();
        }
        toggleAllIconVisibility(View.VISIBLE);
        restartIconVisibilityHandler();
    }

    /**
     * Builds an icon list popup under the given button. The width is the first icon's intrinsic
     * width times 1.25; the height estimate is that icon's height times 1.35, truncated, times the
     * count. With 100 by 80 icons and 4 entries that gives width 125 and estimate 108 times 4,
     * 432.
     */
    private void showModePopup(View view, final List<Integer> icons,
        OnItemClickListener clickListener, boolean isFlashMode) {

        isIconPopUpShowing = true;
        PopupWindow popupWindow = new PopupWindow(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflatedView =
            inflater.inflate(R.layout.fragment_list_popup, (ViewGroup) view.getParent(), false);
        ListView list = (ListView) inflatedView.findViewById(R.id.list_popup);
        // The popup is stored as the list tag so the item listeners can dismiss it without another
        // reference.
        list.setTag(popupWindow);
        int popUpWidth = (int) ((icons.isEmpty() ? 0 : getResources().getDrawable(icons.get(0))
            .getIntrinsicWidth()) * 1.25f);
        int popUpHeight = (int) ((icons.isEmpty() ? 0 : getResources().getDrawable(icons.get(0))
            .getIntrinsicHeight()) * 1.35f) * icons.size();
        list.setAdapter(new IconListViewAdapter(this, R.layout.fragment_list_popup_row, list, icons,
            clickListener));
        popupWindow.setFocusable(true);
        // Clears the flag whether the popup closes from an item tap or from a touch outside.
        popupWindow.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {

                isIconPopUpShowing = false;
            }
        });
        popupWindow.setWidth(popUpWidth);
        popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(inflatedView);
        // The flash list is lifted above the button by the button height plus the height estimate;
        // other lists open half the button height below its anchor.
        popupWindow.showAsDropDown(view, 0, isFlashMode ?
            -(view.getHeight() + popUpHeight) : view.getHeight() / 2);
        popupWindow.setOutsideTouchable(true);
    }

    /**
     * Only warns for video in portrait; image mode needs no preparation when the timer starts.
     */
    public void onTimerStart() {

        switch (prefs.getCameraSettings().getCaptureMode()) {

        case IMAGE :
            break;

        case VIDEO :
            if (isPortraitMode()) {
                AlertUtils.showToast(StringMessages.get(R.string.turn_to_landscape_mode));
            }
            break;
        }
    }

    public void onShutterButtonPress() {

        // In image mode a press during review closes the review, and a press while a capture is
        // pending is ignored.
        switch (prefs.getCameraSettings().getCaptureMode()) {

        case IMAGE :
            if (isImageReviewInProgress()) {
                cancelImageReview();
            } else if (!isPictureTakeInProgress) {
                takePicture();
            }
            break;

        case VIDEO :
            // Video checks run in order: timer running, portrait orientation, burst running,
            // recording in progress; only when none applies does a new recording start.
            if (timer.isTimerRunning()) {
                AlertUtils.showShortToast(StringMessages.get(R.string.timer_in_progress_msg));
            } else if (isPortraitMode()) {
                AlertUtils.showToast(StringMessages.get(R.string.video_record_in_landscape_mode_only));
            } else if (continuousPicController != null && continuousPicController.isRunning()) {
                continuousPicController.cancel();
            } else if (isVideoRecordingInProgress) {
                if (canStopVideoRecording) {
                    stopVideoRecording();
                } else {
                    AlertUtils.showShortToast(StringMessages.get(R.string.min_recording_time));
                }
            } else {
                startVideoRecording();
            }
            break;
        }
    }

    /**
     * canTakePicture shows its own toast when it refuses, so nothing more is shown here in that
     * case.
     */
    public void takePicture() {

        boolean canTakePicture = canTakePicture();
        try {
            if (canTakePicture) {
                // Set before the fragment call so a quick second press is refused;
                // onTakePictureFinish clears it when the picture arrives.
                isPictureTakeInProgress = true;
                if (!prefs.isSoundEnabled()) {
                    disableShutterSound();
                }
                setUpModes();
                fragment.takePicture();
                Map<String, String> params = new HashMap<String, String>();
                params.put("CameraMode", prefs.getCameraSettings().isFFCEnabled() ? FRONT_CAM :
                    REAR_CAM);
                params.put("FlashMode", prefs.getCameraSettings().getFlashMode().getMode());
                params.put("GeoTag", prefs.getGeoTaggingStatus() ? "Yes" : "No");
                params.put("orientation", isPortraitMode() ? "Portrait" : "Landscape");
                GlobalContext.get(GlobalContext.STATISTICS).recordEvent(
                    StatisticsEvent.CAPTURED_IMAGE, params);
            }
        } catch (Exception error) {
            // A failed capture clears the flag and restores sound, so the next press can try
            // again.
            isPictureTakeInProgress = false;
            if (!prefs.isSoundEnabled()) {
                enableShutterSound();
            }
            AlertUtils.showToast(StringMessages.get(R.string.error_taking_picture));
            GlobalContext.get(GlobalContext.STATISTICS).recordError(
                "Error on taking picture", error.getMessage(), "");
        }
    }

    /**
     * Returns false without a message while the fragment is not visible; otherwise the first busy
     * reason found is shown as a short toast.
     */
    private boolean canTakePicture() {

        boolean canTakePicture = false;
        if (fragment.isVisible()) {
            if (isPictureTakeInProgress) {
                AlertUtils.showShortToast(StringMessages.get(R.string.capture_in_progress_msg));
            } else if (autoFocus.isAutoFocusing()) {
                AlertUtils.showShortToast(StringMessages.get(R.string.autfocus_in_progress_msg));
            } else if (timer.isTimerRunning()) {
                AlertUtils.showShortToast(StringMessages.get(R.string.timer_in_progress_msg));
            } else {
                canTakePicture = true;
            }
        }
        return canTakePicture;
    }

    public CalnevikCameraFragment getFragment() {

        return fragment;
    }

    /**
     * Posted so it runs after the current event. A new fragment replaces the old one, the focus
     * marker is placed at the screen centre, both progress flags are reset and the feature views
     * are refreshed.
     */
    private void updateFragment() {

        new Handler().post(new Runnable() {

            @Override
            public void run() {

                fragment = CalnevikCameraFragment.newInstance();
                try {
                    // State loss is allowed because this can run after the activity has saved its
                    // state, for example around a pause.
                    getFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment)
                    .commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                    AlertUtils.showShortToast("Error while rotating screen. Please restart the app");
                }
                DeviceConfig deviceConfig =
                    GlobalContext.<DeviceConfig>get(GlobalContext.DEVICE_CONFIG);
                if (deviceConfig != null) {
                    // The coordinates swap with orientation: with screenWidth 1080 and
                    // screenHeight 1920, portrait gives 540, 960 and landscape gives 960, 540.
                    autoFocus.showAutoFocusViewAt(isPortraitMode() ? deviceConfig.screenWidth / 2
                        : deviceConfig.screenHeight / 2,
                        isPortraitMode() ? deviceConfig.screenHeight / 2 :
                            deviceConfig.screenWidth / 2, false);
                }
                // Resetting here means a capture or recording begun on the old fragment no longer
                // blocks controls on the new one.
                isPictureTakeInProgress = false;
                isVideoRecordingInProgress = false;
                showAvailableCameraFeatures();
            }
        });
    }

    public boolean isVideoRecordingInProgress() {

        return isVideoRecordingInProgress;
    }

    /**
     * Skipped while the global context is cleared. The topic listeners and battery receiver are
     * attached, and a posted step then restores camera modes and views only if the fragment is
     * already visible.
     */
    @Override
    protected void onResume() {

        super.onResume();
        if (GlobalContext.getContext() != null) {
            isScreenPaused = false;
            gridLinesView.invalidate();
            if (GlobalContext.get(GlobalContext.TOPICS) != null) {
                GlobalContext.get(GlobalContext.TOPICS).subscribe(
                    TopicEvents.WEAR_BUTTON_PRESS, wearClickListener);
                GlobalContext.get(GlobalContext.TOPICS).subscribe(
                    TopicEvents.SPEECH_INPUT_EVENT, speechInputListener);
            }
            // Battery change broadcasts are sticky, so the receiver gets the current level right
            // after registering.
            registerReceiver(batteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            isBatteryReceiverRegistered = true;
            new Handler().post(new Runnable() {

                @Override
                public void run() {

                    // A fragment that is missing or not yet visible means this resume does no
                    // camera setup, icon refresh or speech restart.
                    if (fragment == null || !fragment.isVisible()) {
                        return;
                    }
                    setUpModes();
                    updateMediaButton();
                    toggleAllIconVisibility(View.VISIBLE);
                    restartIconVisibilityHandler();
                    if (expoIsoController != null) {
                        expoIsoController.updateViewStatus();
                    }
                    if (onOrientationChange != null) {
                        onOrientationChange.enable();
                    }
                    if (speechController != null &&
                        GlobalContext.get(GlobalContext.RUN_TIME_CONFIG) != null &&
                        GlobalContext.get(GlobalContext.RUN_TIME_CONFIG)
                        .isSpeechRecognitionOn()) {
                        speechController.startListening();
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {

        cancelImageReview();
        // A pause that was not finishing has already unregistered it, and a screen that finished
        // in onCreate never registered it.
        if (isBatteryReceiverRegistered) {
            unregisterReceiver(batteryInfoReceiver);
        }
        super.onDestroy();
    }

    /**
     * Called when a picture is ready. The capture flag is cleared first so a burst can take its
     * next shot; when the burst continues the method returns before review, thumbnail and sound
     * restore.
     */
    public void onTakePictureFinish(final Bitmap bitmap) {

        if (GlobalContext.getContext() != null) {
            isPictureTakeInProgress = false;
            if (continuousPicController.isRunning() && continuousPicController.onNextCount()) {
                return;
            }
            if (!prefs.isSoundEnabled()) {
                // Sound restore is posted rather than done inline.
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {

                        enableShutterSound();
                    }
                });
            }
            if (expoIsoController != null) {
                expoIsoController.onPictureTakeFinish();
            }
            if (prefs.isImageReviewEnabled()) {
                // The review dialog closes itself after the saved review time, unless the global
                // context has been cleared by then.
                imageReviewDialog =
                    new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                LayoutInflater inflater = getLayoutInflater();
                View view = inflater.inflate(R.layout.review_screen, null);
                ImageView image = (ImageView) view.findViewById(R.id.image_view);
                image.setImageBitmap(bitmap);
                imageReviewDialog.setContentView(view);
                imageReviewDialog.show();
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        if (GlobalContext.getContext() != null) {
                            cancelImageReview();
                        }
                    }
                }, prefs.getImageReviewTime().getValue());
            }
            ImageView mediaButton = (ImageView) findViewById(R.id.media_button);
            if (mediaButton != null) {
                // The thumbnail is cut to the button's current size, then the icons are shown and
                // the countdown restarted.
                mediaButton.setImageBitmap(ThumbnailUtils.extractThumbnail(bitmap,
                    mediaButton.getWidth(), mediaButton.getHeight()));
                restartIconVisibilityHandler();
                toggleAllIconVisibility(View.VISIBLE);
            }
            if (notificationManager != null) {
                notificationManager.onPictureTakenFinish(bitmap);
            }
            updateRemainingStorage();
        }
    }

    /**
     * Safe to call when no review exists; the field is set to null only when a showing dialog was
     * cancelled.
     */
    private void cancelImageReview() {

        if (imageReviewDialog != null && imageReviewDialog.isShowing()) {
            imageReviewDialog.cancel();
            imageReviewDialog = null;
        }
    }

    private boolean isImageReviewInProgress() {

        return imageReviewDialog != null && imageReviewDialog.isShowing();
    }

    /**
     * Changes device-wide audio state: ringer mode is set to silent and the system stream to
     * volume 0, keeping the user's settings of before the first mute. This is only called when the
     * sound preference is off.
     */
    private void disableShutterSound() {

        AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (ringerModeBeforeMute == null) {
            ringerModeBeforeMute = mgr.getRingerMode();
            systemVolumeBeforeMute = mgr.getStreamVolume(AudioManager.STREAM_SYSTEM);
        }
        mgr.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        mgr.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    /**
     * Gives back the ringer mode and system volume that disableShutterSound found.
     */
    private void enableShutterSound() {

        if (ringerModeBeforeMute == null) {
            return;
        }
        AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mgr.setRingerMode(ringerModeBeforeMute);
        mgr.setStreamVolume(AudioManager.STREAM_SYSTEM, systemVolumeBeforeMute,
            AudioManager.FLAG_ALLOW_RINGER_MODES);
        ringerModeBeforeMute = null;
    }

    /**
     * Any tap on the layout background shows all icons and restarts the countdown.
     */
    private void setButtonLayoutListener(LinearLayout buttonLayout) {

        buttonLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                restartIconVisibilityHandler();
                toggleAllIconVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Removes every pending callback and nulls the handler, which isIconsShowing reads as the
     * icons being hidden.
     */
    private void stopIconVisibilityHandler() {

        if (iconHandler != null) {
            iconHandler.removeCallbacksAndMessages(null);
            iconHandler = null;
        }

    }

    /**
     * After eight seconds the icons hide, unless a popup, the timer or a controller popup is
     * active, in which case the countdown restarts for another eight seconds.
     */
    private void startIconVisibilityHandler() {

        iconHandler = new Handler();
        iconHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                if (isIconPopUpShowing || timer.isTimerRunning() ||
                    continuousPicController.isPopupShowing() ||
                    modeController.isPopUpShowing() || featureController.isPopUpShowing()) {
                    restartIconVisibilityHandler();
                } else {
                    // The tip about tapping the screen edges is shown once, then marked in
                    // GlobalContext so later hides skip it.
                    if (!GlobalContext.getBoolean(GlobalContext.IS_TUTORIAL_SHOWN)) {
                        AlertUtils
                        .showToast(StringMessages.get(R.string.tap_screen_edges_for_icon_reappear));
                        GlobalContext.bind(GlobalContext.IS_TUTORIAL_SHOWN, true);
                    }
                    stopIconVisibilityHandler();
                    toggleAllIconVisibility(View.INVISIBLE);
                }
            }
        }, EIGHT_SECONDS);
    }

    /**
     * Ignored during recording so no path shows the controls over a video. Showing also notifies
     * screenModeController and refreshes the feature views.
     */
    private void toggleAllIconVisibility(int visiblity) {

        if (isVideoRecordingInProgress) return;
        toggleIconVisibility(rightButtonLayout, visiblity);
        toggleIconVisibility(leftButtonLayout, visiblity);
        toggleIconVisibility(bottomButtonLayout, visiblity);
        toggleIconVisibility(topButtonLayout, visiblity);
        if (visiblity == View.VISIBLE) {
            screenModeController.onVisibiltyUpdate();
            showAvailableCameraFeatures();
        }
    }

    /**
     * Changes only the direct children, so the layout itself stays visible and keeps receiving
     * taps.
     */
    private void toggleIconVisibility(LinearLayout layout, int visibility) {

        int childcount = layout.getChildCount();
        for (int i = 0; i < childcount; i++) {
            View view = layout.getChildAt(i);
            view.setVisibility(visibility);
        }
    }

    public void restartIconVisibilityHandler() {

        stopIconVisibilityHandler();
        startIconVisibilityHandler();
    }

    /**
     * Posted on the button so it runs after layout; while the button still has zero width or
     * height it posts itself again until a size is known.
     */
    private void updateMediaButton() {

        final ImageView mediaButton = (ImageView) findViewById(R.id.media_button);
        if (mediaButton == null) {
            return;
        }
        mediaButton.post(new Runnable() {

            @Override
            public void run() {

                if (mediaButton.getWidth() > 0 && mediaButton.getHeight() > 0) {
                    File latestPic = FileUtils.getLatestPic();
                    if (latestPic != null) {
                        // Loads the newest file's thumbnail at the button size; for a video, its
                        // path is also passed to the snapshot controller.
                        new BitmapLoader(mediaButton, latestPic, null, true,
                            mediaButton.getWidth(), mediaButton.getHeight()).execute();
                        if (new MediaFilter().isVideoFile(latestPic)) {
                            snapshotController.processSnapshotsTaken(latestPic.getPath());
                        }
                    } else {
                        mediaButton.setImageResource(R.drawable.media_icon);
                    }
                } else {
                    updateMediaButton();
                }
            }
        });
    }

    /**
     * The given bitmap is recycled after its thumbnail is made, so callers must not use it
     * afterwards.
     */
    public void updateMediaButton(Bitmap bitmap) {

        final ImageView mediaButton = (ImageView) findViewById(R.id.media_button);
        if (mediaButton != null && bitmap != null) {
            mediaButton.setImageBitmap(ThumbnailUtils.extractThumbnail(bitmap,
                mediaButton.getWidth(), mediaButton.getHeight()));
            bitmap.recycle();
        }
    }

    @Override
    public void onBackPressed() {

        // Back first stops a recording, then cancels a timer, then cancels a burst, and only quits
        // when none of these is active; within the first second of a recording it does nothing.
        if (isVideoRecordingInProgress) {
            stopVideoRecording();
        } else if (timer.isTimerRunning()) {
            timer.cancelTimer();
            AlertUtils.showShortToast(StringMessages.get(R.string.timer_cancelled));
        } else if (continuousPicController.isRunning()) {
            continuousPicController.cancel();
        } else {
            quitApp();
        }
    }

    /**
     * Marks the screen paused, stops timers and speech, drops the wear notification and topic
     * listeners, ends statistics and global state, then finishes.
     */
    private void quitApp() {
        if (GlobalContext.getContext() != null) {
            isScreenPaused = true;
            stopIconVisibilityHandler();
            if (timer.isTimerRunning()) {
                timer.cancelTimer();
            }
            if (prefs.isWearEnabled() && notificationManager != null) {
                notificationManager.dismissNotificationOnWear();
            }
            if (speechController != null) {
                speechController.cancelSpeechRecognition();
            }
            GlobalContext.get(GlobalContext.TOPICS).unsubscribe(
                TopicEvents.WEAR_BUTTON_PRESS, wearClickListener);
            GlobalContext.get(GlobalContext.TOPICS).unsubscribe(
                TopicEvents.SPEECH_INPUT_EVENT, speechInputListener);
            if (GlobalContext.get(GlobalContext.STATISTICS) != null)
                GlobalContext.get(GlobalContext.STATISTICS).onStop();
            GlobalContextConfigurator.onAppExit();
            finish();
        }
    }

    /**
     * With the global context already cleared, only the superclass pause runs.
     */
    @Override
    protected void onPause() {

        if (GlobalContext.getContext() == null) {
            super.onPause();
            return;
        }
        if (onOrientationChange != null) {
            onOrientationChange.disable();
        }
        stopIconVisibilityHandler();
        // A finishing screen keeps its subscriptions and receiver here; quitApp and onDestroy
        // handle those instead.
        if (!isFinishing()) {
            isScreenPaused = true;
            GlobalContext.get(GlobalContext.TOPICS).unsubscribe(
                TopicEvents.WEAR_BUTTON_PRESS, wearClickListener);
            GlobalContext.get(GlobalContext.TOPICS).unsubscribe(
                TopicEvents.SPEECH_INPUT_EVENT, speechInputListener);
            unregisterReceiver(batteryInfoReceiver);
            isBatteryReceiverRegistered = false;
            if (timer.isTimerRunning()) {
                timer.cancelTimer();
            }
            if (continuousPicController != null && continuousPicController.isRunning()) {
                continuousPicController.cancel();
            }
            if (speechController != null) {
                speechController.stopListening();
            }
        }
        cancelImageReview();
        super.onPause();
    }

    private BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The raw level extra is shown with a percent sign, so 57 displays as "57%"; a missing
            // extra shows "0%".
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            batteryLevel.setText(String.valueOf(level) + "%");
        }
    };

    public HistogramCameraView getHistogramView() {

        return histogramView;
    }

    public GridLines getGridLinesView() {

        return gridLinesView;
    }

    /**
     * Divides by powers of 1024: below 1024 it returns "n B"; 1536 gives exponent 1, prefix 'K'
     * and "1.5 KB". The decimal separator follows the default locale.
     */
    public static String readableByteCount(long bytes) {

        int unit = 1024;
        String returnStr;
        if (bytes < unit) returnStr = bytes + " B";
        else {
            // The exponent is the whole part of log base 1024 of the byte count, and selects the
            // prefix letter at index exp minus 1.
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            String pre = ("" + "KMGTPE".charAt(exp - 1));
            returnStr =
                String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
        }
        return returnStr;
    }

    /**
     * Watches the device sensor and rebuilds the fragment when the derived screen orientation
     * changes, except during recording.
     */
    private class OnOrientationChange extends OrientationEventListener {

        public OnOrientationChange(Context context) {

            super(context);
            disable();
        }

        @Override
        public void onOrientationChanged(int orientation) {

            // ORIENTATION_UNKNOWN arrives when the device lies flat; such readings are ignored.
            if (orientation != ORIENTATION_UNKNOWN) {
                int currentOrientation = getScreenOrientation();
                // Reloading only on a change of the derived orientation, not on each degree,
                // avoids recreating the fragment for small movements.
                if (currentOrientation != displayOrientation && !isVideoRecordingInProgress) {
                    displayOrientation = currentOrientation;
                    if (continuousPicController != null && continuousPicController.isRunning()) {
                        continuousPicController.pause();
                    }
                    updateFragment();
                }
            }
        }

        /**
         * Works out the device's natural orientation from rotation and size: taller than wide at
         * rotation 0 or 180, or wider than tall at 90 or 270, means natural portrait. A 1920 by
         * 1080 display at rotation 0 takes the second branch and maps to landscape.
         */
        private int getScreenOrientation() {

            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            int orientation;
            if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width) ||
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height)) {
                switch (rotation) {
                case Surface.ROTATION_0 :
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90 :
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180 :
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270 :
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default :
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
            } else {
                switch (rotation) {
                case Surface.ROTATION_0 :
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90 :
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180 :
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270 :
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default :
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
            }
            return orientation;
        }
    }
}

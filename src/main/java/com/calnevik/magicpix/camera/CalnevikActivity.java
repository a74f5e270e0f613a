/*
 * Runs the main camera screen. onCreate builds the helper controllers on the shared parent view,
 * wires each overlay button to the saved camera settings, and calls updateFragment, which posts
 * the creation of a new CalnevikCameraFragment; the same call runs again after every camera switch
 * or screen orientation change. Taps on the shutter button, speech topics and wear topics all
 * reach onShutterButtonPress, which uses the saved capture mode to choose between takePicture and
 * starting or stopping a video. The flags isPictureTakeInProgress, isVideoRecordingInProgress and
 * canStopVideoRecording decide what may run next, and updateFragment clears the first two. An
 * eight-second Handler task hides the overlay icon rows, and many user actions restart that task.
 */
package com.calnevik.magicpix.camera;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.AudioManager;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calnevik.common.com.calnevik.common.camera.mode.CaptureMode;
import com.calnevik.common.com.calnevik.common.camera.mode.FlashMode;
import com.calnevik.magicpix.R;
import com.calnevik.magicpix.bitmap.BitmapLoader;
import com.calnevik.magicpix.callback.YesNoCallback;
import com.calnevik.magicpix.camera.controller.AutoFocusController;
import com.calnevik.magicpix.camera.controller.CameraModeController;
import com.calnevik.magicpix.camera.controller.CameraTimerController;
import com.calnevik.magicpix.camera.controller.ContinuousPictureController;
import com.calnevik.magicpix.camera.controller.ExposureIsoController;
import com.calnevik.magicpix.camera.controller.ExtraFeatureController;
import com.calnevik.magicpix.camera.controller.SpeechController;
import com.calnevik.magicpix.camera.mode.SceneMode;
import com.calnevik.magicpix.config.AppConfig;
import com.calnevik.magicpix.config.DeviceConfig;
import com.calnevik.magicpix.config.ServerEnv;
import com.calnevik.magicpix.gallery.MediaViewScreenActivity;
import com.calnevik.magicpix.global.GlobalContext;
import com.calnevik.magicpix.global.GlobalContextConfigurator;
import com.calnevik.magicpix.global.TypedKey;
import com.calnevik.magicpix.list.IconListViewAdapter;
import com.calnevik.magicpix.prefs.Preference;
import com.calnevik.magicpix.statistics.Statistics;
import com.calnevik.magicpix.statistics.StatisticsEvent;
import com.calnevik.magicpix.topics.TopicEvents;
import com.calnevik.magicpix.topics.TopicListener;
import com.calnevik.magicpix.utils.AlertUtils;
import com.calnevik.magicpix.utils.FileUtils;
import com.calnevik.magicpix.utils.LocationUtils;
import com.calnevik.magicpix.utils.StringMessages;
import com.calnevik.magicpix.utils.StringUtils;
import com.calnevik.magicpix.wear.WearNotificationManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Main camera screen. It hosts CalnevikCameraFragment, which is replaced whenever camera facing or
 * screen orientation changes, and an overlay of icon rows that hide themselves after eight
 * seconds.
 */
public class CalnevikActivity extends Activity {

    /**
     * Request code for the settings screen; onActivityResult matches it to refresh the geo tag and
     * focal length views after settings close.
     */
    public static final int SETTINGS_SCREEN_REQUEST_CODE = 1;
    /**
     * Delay in milliseconds used for hiding the zoom label, for the minimum recording time before
     * a stop is accepted, and for the delayed speech toast.
     */
    private static final int ONE_SECOND = 1000;
    /**
     * Delay in milliseconds before the task scheduled by startIconVisibilityHandler hides the
     * overlay rows.
     */
    private static final int EIGHT_SECONDS = 8000;
    /**
     * Values of the "CameraMode" statistics parameter, chosen from the saved front-camera flag
     * when a picture or video is recorded.
     */
    private static final String FRONT_CAM = "Front Cam";
    private static final String REAR_CAM = "Rear Cam";
    /**
     * Current camera fragment. updateFragment replaces it with a new instance rather than reusing
     * it, so a reference taken before a switch or rotation points at the replaced instance.
     */
    private CalnevikCameraFragment fragment;
    /**
     * Preference object taken from GlobalContext in onCreate; its camera settings (capture mode,
     * flash mode, scene mode, front-camera flag) are what the buttons read and write.
     */
    private Preference prefs;
    /**
     * Created only in onCreate and only when wear support is enabled; it stays null otherwise, so
     * every use checks for null.
     */
    private WearNotificationManager notificationManager;
    private CameraModeController modeController;
    private ExtraFeatureController featureController;
    private ExposureIsoController expoIsoController;
    private CameraTimerController timer;
    private AutoFocusController autoFocus;
    private ImageView switchCamera;
    private ImageView hdrModeButton;
    private ImageView flashModeButton;
    private LinearLayout topButtonLayout;
    private LinearLayout bottomButtonLayout;
    private LinearLayout rightButtonLayout;
    private LinearLayout leftButtonLayout;
    /**
     * Non-null while a hide task is pending. stopIconVisibilityHandler nulls it before the rows
     * are hidden, and isIconsShowing reads it as "icons are on screen".
     */
    private Handler iconHandler;
    /**
     * Set to false when recording starts and to true one second later. A stop press inside that
     * first second only shows the minimum-recording-time toast.
     */
    private boolean canStopVideoRecording = false;
    /**
     * Set just before fragment.takePicture. While it is true, canTakePicture refuses further
     * captures and onShutterButtonPress ignores image-mode presses.
     */
    private boolean isPictureTakeInProgress = false;
    /**
     * Last value returned by getScreenOrientation. It starts at -1, which none of the four
     * returned constants equals, so the first known orientation event replaces the fragment unless
     * video is recording.
     */
    private int displayOrientation = -1;
    /**
     * While true, toggleAllIconVisibility does nothing, orientation changes are ignored and remote
     * controls are refused.
     */
    private boolean isVideoRecordingInProgress = false;
    /**
     * Row holding the recording chronometer. It is made visible only in startVideoRecording and
     * hidden again when recording stops or fails.
     */
    private LinearLayout videoInfoLayout;
    private OnOrientationChange onOrientationChange;
    private TextView zoomProgress;
    /**
     * Histogram view found in onCreate and returned by getHistogramView.
     */
    private HistogramCameraView histogramView;
    /**
     * Review dialog created for each finished picture when image review is enabled;
     * cancelImageReview resets it to null.
     */
    private Dialog imageReviewDialog;
    private ContinuousPictureController continuousPicController;
    /**
     * True from showModePopup until that popup's dismiss listener runs. The hide task checks it so
     * the icons do not disappear under an open flash or capture-mode list.
     */
    private boolean isIconPopUpShowing = false;
    private SpeechController speechController;
    /**
     * Pending hide task for the zoom label, kept so the next updateZoomValue can remove exactly
     * this task before posting a new one.
     */
    private Runnable hideZoomValue;
    /**
     * The ringer mode and system volume the user had before disableShutterSound, restored by
     * enableShutterSound; null while the sound is not muted.
     */
    private Integer ringerModeBeforeMute;
    /**
     * Meaningful only while ringerModeBeforeMute is non-null; enableShutterSound writes it back to
     * the system stream.
     */
    private int systemVolumeBeforeMute;

    /**
     * Speech listener, subscribed in onResume and unsubscribed in onPause and onDestroy. Each
     * message is recorded as a statistic first, and the view work is posted with runOnUiThread so
     * it runs on the UI thread whichever thread publishes.
     */
    private final TopicListener<String> speechInputListener = new TopicListener<String>() {

        @Override
        public void onPublish(TypedKey<String> topic, final String msg) {
            if (topic.equals(TopicEvents.SPEECH_INPUT_EVENT)) {
                Map<String, String> param = new HashMap<>();
                param.put("InputSpeech", StringUtils.formatFlurryParams(msg));
                GlobalContext.get(GlobalContext.STATISTICS).recordEvent(StatisticsEvent.SPEECH_INPUT_EVENT, param);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shutter is allowed without the global check because onShutterButtonPress
                        // does its own checks. Other commands need canAccessControlsGlobally, and
                        // an unknown command matches no case of the switch and does nothing.
                        if (msg.equals("speech.shutter")) {
                            onShutterButtonPress();
                        } else if (canAccessControlsGlobally()) {
                            switch (msg) {
                                case "speech.camera.switch":
                                    activateCameraSwitch();
                                    break;
                                case "speech.image.mode":
                                    updateCaptureModeStatus(CaptureMode.IMAGE);
                                    break;
                                case "speech.video.mode":
                                    updateCaptureModeStatus(CaptureMode.VIDEO);
                                    break;
                            }
                        } else {
                            AlertUtils.showToast(getString(R.string.speech_no_access));
                        }
                    }
                });
            }
        }

    };
    /**
     * Wear listener with the same subscription lifetime as the speech listener. Button ids map to
     * the shutter, flash modes, capture modes and camera facing.
     */
    private final TopicListener<String> wearClickListener = new TopicListener<String>() {


        @Override
        public void onPublish(TypedKey<String> topic, final String msg) {
            if (topic.equals(TopicEvents.WEAR_BUTTON_PRESS)) {
                Map<String, String> param = new HashMap<>();
                param.put("ClickedItem", StringUtils.formatFlurryParams(msg));
                GlobalContext.get(GlobalContext.STATISTICS).recordEvent(StatisticsEvent.WEAR_CLICK_EVENT, param);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The shutter is tested first. Every other command is refused with a toast
                        // while a capture, autofocus, timer, recording or review blocks global
                        // control.
                        if (msg.equals("shutter.click")) {
                            onShutterButtonPress();
                        } else if (!canAccessControlsGlobally()) {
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
                            if (prefs.getCameraSettings().isFFCEnabled()) {
                                activateCameraSwitch();
                            }
                        } else if (msg.equals("capture.front.mode.click")) {
                            if (!prefs.getCameraSettings().isFFCEnabled()) {
                                activateCameraSwitch();
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Applies the mode only if FlashMode.getAvailableModes, given the saved capture mode and the
     * hardware's supported flash modes, contains it.
     */
    private void checkAndUpdateFlashStatus(FlashMode flashMode) {
        if (FlashMode.getAvailableModes(prefs.getCameraSettings().getCaptureMode(), GlobalContext.<CameraFeatures>get(GlobalContext.CAMERA_FEATURES).getSupportedFlashModes()).contains(flashMode)) {
            updateFlashStatus(flashMode);
        }
    }

    /**
     * performClick reuses the switch button's own handler, so a remote switch gets the same pause,
     * preference toggle, icon change and fragment replacement; the icons are then shown and the
     * hide timer restarted.
     */
    private void activateCameraSwitch() {
        switchCamera.performClick();
        toggleAllIconVisibility(View.VISIBLE);
        restartIconVisibilityHandler();
    }

    /**
     * True only when canTakePicture passes (fragment visible, no capture, autofocus or timer
     * running), no video is recording and no review dialog is showing. A failing canTakePicture
     * check also shows its toast.
     */
    private boolean canAccessControlsGlobally() {
        return canTakePicture() && !isVideoRecordingInProgress && !isImageReviewInProgress();
    }

    /**
     * Treats a pending hide task as "icons visible"; see iconHandler.
     */
    private boolean isIconsShowing() {
        return iconHandler != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the first GlobalContext lookup below, which reads the preferences and later
        // the device config from it.
        GlobalContextConfigurator.onActivityCreate(this);
        prefs = GlobalContext.get(GlobalContext.PREFS);
        setContentView(R.layout.activity_main);
        View parentView = findViewById(R.id.parent_view);
        timer = new CameraTimerController(this, parentView);
        autoFocus = new AutoFocusController(this, parentView);
        modeController = new CameraModeController(this, parentView);
        featureController = new ExtraFeatureController(this, parentView);
        expoIsoController = new ExposureIsoController(this, parentView);
        continuousPicController = new ContinuousPictureController(this, parentView);
        // Label shown by updateZoomValue.
        zoomProgress = findViewById(R.id.zoom_value);
        //initialize Histogram View
        histogramView = findViewById(R.id.histogram_view);
        //bind click listener to shutter button
        ImageView shutter = findViewById(R.id.shutter_button);
        // Taps go through onShutterButtonPress, the same entry that speech and wear commands use.
        shutter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onShutterButtonPress();
            }
        });
        //find flash mode button
        flashModeButton = findViewById(R.id.flash_mode_button);
        // Sets the saved flash mode's icon now; showAvailableCameraFeatures later hides the button
        // if the camera has no flash.
        updateFlashModeButton();
        //find hdr mode button
        hdrModeButton = findViewById(R.id.hdr_mode);
        //check if HDR mode is enabled or disabled by device
        if (!GlobalContext.<DeviceConfig>get(GlobalContext.DEVICE_CONFIG).isHDRModeSupported()) {
            // INVISIBLE keeps the button's space in its row, so neighbouring icons do not shift.
            hdrModeButton.setVisibility(View.INVISIBLE);
        }
        //add listener to HDR Button
        hdrModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Camera features are read from GlobalContext; while that entry is null the press
                // only shows a "camera not ready" toast.
                if (GlobalContext.get(GlobalContext.CAMERA_FEATURES) == null) {
                    AlertUtils.showShortToast(StringMessages.get(R.string.camera_not_ready));
                } else {
                    // Any continuous capture is cancelled before the scene mode changes and the
                    // camera parameters reload.
                    if (continuousPicController != null && continuousPicController.isRunning()) {
                        continuousPicController.cancel();
                    }
                    // Toggle: HDR goes back to SceneMode.getDefault(), any other scene goes to
                    // HDR. The icon is set for the new state, so leaving HDR shows the plain icon.
                    boolean isHDRMode = prefs.getCameraSettings().getSceneMode() == SceneMode.HDR;
                    hdrModeButton.setImageResource(isHDRMode ? R.drawable.hdr_mode : R.drawable.hdr_mode_selected);
                    SceneMode mode = isHDRMode ? SceneMode.getDefault() : SceneMode.HDR;
                    // The new mode is saved, pushed into CameraFeatures, and the fragment reloads
                    // the updated parameters in place; no new fragment is created.
                    prefs.getCameraSettings().saveSceneMode(mode);
                    GlobalContext.<CameraFeatures>get(GlobalContext.CAMERA_FEATURES).updateSceneMode(mode);
                    fragment.reloadCameraParams(GlobalContext.<CameraFeatures>get(GlobalContext.CAMERA_FEATURES).getParams());
                }
            }
        });
        // Overlay buttons restart the hide timer first, so the icons stay up while the user works
        // with the popup.
        flashModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartIconVisibilityHandler();
                showFlashModePopUp(flashModeButton);
            }
        });

        ImageView captureModeButton = findViewById(R.id.capture_mode_button);
        updateCaptureModeButton();
        captureModeButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartIconVisibilityHandler();
                showCameraModePopUp(captureModeButton);
            }
        });

        ImageView mediaButton = findViewById(R.id.media_button);
        mediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The gallery opens on the newest picture's folder, or on the photo directory when
                // there is no picture or its parent path is null or empty; position 0 selects the
                // first item.
                File latestPic = FileUtils.getLatestPic();
                String albumPath = latestPic != null ? latestPic.getParent() : null;
                if (albumPath == null || albumPath.isEmpty()) {
                    albumPath = FileUtils.getPhotoDirectoryFile().getAbsolutePath();
                }
                Intent intent = new Intent(CalnevikActivity.this, MediaViewScreenActivity.class);
                intent.putExtra("album.image.position", 0);
                intent.putExtra("album.path", albumPath);
                startActivity(intent);
            }
        });
        // Loads the thumbnail asynchronously once the button has a size; see updateMediaButton.
        updateMediaButton();
        // find switch camera button
        switchCamera = findViewById(R.id.switch_camera);
        //disable switch camera if FFC is not present
        switchCamera.setVisibility(CameraFeatures.hasFrontCam(getApplicationContext()) ? View.VISIBLE : View.GONE);
        //change icon depending on current switch camera status
        switchCamera.setImageResource(prefs.getCameraSettings().isFFCEnabled() ? R.drawable.camera_icon_front : R.drawable.camera_icon_back);
        // update switch camera status on click
        switchCamera.setOnClickListener(new View.OnClickListener() {
            // Pauses continuous capture, flips the saved front-camera flag, updates the icon,
            // replaces the fragment on a later message-loop pass, and refreshes the exposure and
            // ISO views for the new camera.
            @Override
            public void onClick(View v) {
                restartIconVisibilityHandler();
                //if continuous picture is in progress - pause it
                if (continuousPicController != null && continuousPicController.isRunning()) {
                    continuousPicController.pause();
                }
                // change FFC status
                prefs.getCameraSettings().toggleFFCStatus();
                // update button icon
                switchCamera.setImageResource(prefs.getCameraSettings().isFFCEnabled() ? R.drawable.camera_icon_front : R.drawable.camera_icon_back);
                //update fragment with new params
                updateFragment();
                // update iso and expo if necessary
                if (expoIsoController != null) {
                    expoIsoController.updateViewStatus();
                }
            }
        });
        //add settings button listener
        ImageView settingsView = findViewById(R.id.settings);
        // Started for a result so that onActivityResult can refresh the views that settings may
        // change.
        settingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CalnevikActivity.this, SettingsScreenActivity.class);
                startActivityForResult(intent, SETTINGS_SCREEN_REQUEST_CODE);
            }
        });
        // add geo tag button
        final ImageView geoTagging = findViewById(R.id.geo_tag);
        updateGeoTaggingView();
        // Asks for confirmation, with text that depends on the current status. On yes, the saved
        // status becomes the opposite of the current one.
        geoTagging.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String message = prefs.getGeoTaggingStatus() ? StringMessages.get(R.string.disable_geo_tagging) : StringMessages.get(R.string.enable_geo_tagging);
                AlertUtils.showYesNoDialog(CalnevikActivity.this, geoTagging, message, new YesNoCallback() {

                    @Override
                    public void onYes() {
                        Location location = LocationUtils.getLastKnownLocation();
                        boolean isGeoEnabled = !prefs.getGeoTaggingStatus();
                        // Only when enabling without a last known location, a second dialog offers
                        // the location settings. The outer save below runs right away, so the
                        // status is true until the user declines that dialog, which writes false
                        // and refreshes the view.
                        if (location == null && isGeoEnabled) {
                            AlertUtils.showYesNoDialog(CalnevikActivity.this, geoTagging, StringMessages.get(R.string.turn_on_gps), new YesNoCallback() {

                                @Override
                                public void onYes() {
                                    CalnevikActivity.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }

                                @Override
                                public void onNo() {
                                    prefs.saveGeoTaggingStatus(false);
                                    updateGeoTaggingView();
                                }
                            });
                        }
                        prefs.saveGeoTaggingStatus(isGeoEnabled);
                        geoTagging.setSelected(isGeoEnabled);
                    }

                    @Override
                    public void onNo() {

                    }
                });
            }
        });

        //get references of overlay buttons layout

        topButtonLayout = findViewById(R.id.top_button_layout);
        // A tap on a row's own background shows all icons again and restarts the timer; the
        // tutorial toast tells users to tap the screen edges for this.
        setButtonLayoutListener(topButtonLayout);
        bottomButtonLayout = findViewById(R.id.bottom_button_layout);
        setButtonLayoutListener(bottomButtonLayout);
        rightButtonLayout = findViewById(R.id.right_button_layout);
        setButtonLayoutListener(rightButtonLayout);
        leftButtonLayout = findViewById(R.id.left_button_layout);
        setButtonLayoutListener(leftButtonLayout);

        videoInfoLayout = findViewById(R.id.video_record_info);
        // The recording info row starts hidden; only startVideoRecording shows it.
        toggleIconVisibility(videoInfoLayout, View.INVISIBLE);
        setButtonLayoutListener((LinearLayout) findViewById(R.id.left_button_layout));
        //start icon visibility handler
        startIconVisibilityHandler();
        //check if camera is present
        if (!CameraFeatures.hasCamera(getApplicationContext())) {
            AlertUtils.showToast(StringMessages.get(R.string.app_not_supported));
            finish();
        } else {
            //show notification on android wear if enabled
            if (prefs.isWearEnabled()) {
                notificationManager = new WearNotificationManager(this);
                notificationManager.showNotificationOnWear();
            }
            // The listener's constructor disables it, so it is enabled here, enabled again in
            // onResume and disabled in onPause.
            onOrientationChange = new OnOrientationChange(this);
            onOrientationChange.enable();
            speechController = new SpeechController(this, parentView);
            updateFragment();
        }
    }

    /**
     * Shows the zoom factor as, for example, "3X" for 3, then hides it one second after the last
     * call.
     */
    public void updateZoomValue(int zoom) {
        zoomProgress.removeCallbacks(hideZoomValue);
        zoomProgress.setVisibility(View.VISIBLE);
        zoomProgress.setText(String.valueOf(zoom) + "X");
        // A new Runnable is made on each call, and the field keeps it so the following call can
        // cancel this one.
        hideZoomValue = new Runnable() {
            @Override
            public void run() {
                zoomProgress.setVisibility(View.GONE);
            }
        };
        zoomProgress.postDelayed(hideZoomValue, ONE_SECOND);
    }

    /**
     * Refreshes the geo tag and focal length views for the settings request whatever the result
     * code, since the settings screen may have changed either preference.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SETTINGS_SCREEN_REQUEST_CODE) {
            updateGeoTaggingView();
            updateFocalLengthView();
        }
    }

    /**
     * Can be called from any thread because the work is posted with runOnUiThread. It does nothing
     * until camera features are published; then the flash button follows hasFlash, the switch
     * button follows the front-camera check, and the HDR and focal length views are refreshed.
     */
    public void showAvailableCameraFeatures() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CameraFeatures features = GlobalContext.get(GlobalContext.CAMERA_FEATURES);
                if (features != null) {
                    if (flashModeButton != null) {
                        flashModeButton.setVisibility(features.hasFlash() ? View.VISIBLE : View.GONE);
                    }
                    if (switchCamera != null) {
                        switchCamera.setVisibility(CameraFeatures.hasFrontCam(getApplicationContext()) ? View.VISIBLE : View.INVISIBLE);
                    }
                    updateHDRModeButton();
                    updateFocalLengthView();
                }
            }
        });
    }

    /**
     * The geo tag button's selected state mirrors the saved geo tagging preference.
     */
    public void updateGeoTaggingView() {
        ImageView geoTag = findViewById(R.id.geo_tag);
        geoTag.setSelected(prefs.getGeoTaggingStatus());
    }

    /**
     * Text is "F" plus the formatted focal length, using 0 when features are missing. It is shown
     * only while isIconsShowing is true, so it follows the overlay rows.
     */
    private void updateFocalLengthView() {
        CameraFeatures cameraFeatures = GlobalContext.get(GlobalContext.CAMERA_FEATURES);
        TextView focalLengthView = findViewById(R.id.focal_length);
        if (prefs.isFocalLengthViewEnabled()) {
            focalLengthView.setText("F" + StringUtils.formatStaticInfoValue(cameraFeatures != null ? cameraFeatures.getFocalLength() : 0));
            focalLengthView.setVisibility(isIconsShowing() ? View.VISIBLE : View.GONE);
        } else {
            focalLengthView.setVisibility(View.GONE);
        }
    }

    /**
     * Records the OS release, device model and manufacturer once; onStart calls it only on a fresh
     * install.
     */
    private void collectUserConfigStats() {
        Statistics stats = GlobalContext.get(GlobalContext.STATISTICS);
        Map<String, String> params = new HashMap<>();
        params.put("OS", Build.VERSION.RELEASE);
        params.put("DeviceModel", Build.MODEL);
        params.put("DeviceManufacturer", Build.MANUFACTURER);
        stats.recordEvent(StatisticsEvent.INSTALL_METRICS, params);
    }

    /**
     * Reads the orientation stored in DeviceConfig, not the display rotation used by
     * getScreenOrientation.
     */
    private boolean isPortraitMode() {
        return GlobalContext.<DeviceConfig>get(GlobalContext.DEVICE_CONFIG).getCurrentScreenOrientation() == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Calls features.hasHDRMode without a null check; showAvailableCameraFeatures, the caller
     * shown here, checks for null first. The button is visible only when both the camera and the
     * device config allow HDR, and its icon shows the saved scene.
     */
    public void updateHDRModeButton() {
        CameraFeatures features = GlobalContext.get(GlobalContext.CAMERA_FEATURES);
        if (hdrModeButton != null) {
            if (features.hasHDRMode() && GlobalContext.<DeviceConfig>get(GlobalContext.DEVICE_CONFIG).isHDRModeSupported()) {
                hdrModeButton.setVisibility(View.VISIBLE);
                hdrModeButton.setImageResource(prefs.getCameraSettings().getSceneMode() == SceneMode.HDR ? R.drawable.hdr_mode_selected : R.drawable.hdr_mode);
            } else {
                hdrModeButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Icon comes from the saved capture mode's getIconId.
     */
    private void updateCaptureModeButton() {
        ((ImageView) findViewById(R.id.capture_mode_button)).setImageResource(prefs.getCameraSettings().getCaptureMode().getIconId());
    }

    /**
     * Checks for null because it can run before the button field is assigned.
     */
    private void updateFlashModeButton() {
        if (flashModeButton != null) {
            flashModeButton.setImageResource(prefs.getCameraSettings().getFlashMode().getIconId());
        }
    }

    /**
     * Order matters: reset the stop gate, mark recording, cancel speech, apply flash, stop the
     * hide task, mute if sound is off, hide the rows and show the recording row, and only then
     * call record.
     */
    private void startVideoRecording() {
        canStopVideoRecording = false;
        isVideoRecordingInProgress = true;
        //stop speech recognition if video recording is in progress
        if (speechController != null && GlobalContext.get(GlobalContext.RUN_TIME_CONFIG).isSpeechRecognitionOn()) {
            // The toast is posted for one second later, while speech recognition is cancelled
            // right away.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AlertUtils.showToast(StringMessages.get(R.string.cancel_voice_video_record_progress));
                }
            }, ONE_SECOND);
            speechController.cancelSpeechRecognition();
        }
        //setup camera mode and flash
        setUpModes();
        //stop the icon timer handeler
        stopIconVisibilityHandler();
        //disable shutter sound
        if (!prefs.isSoundEnabled()) {
            disableShutterSound();
        }
        //set visibility of all the icons to invisible
        toggleIconVisibility(rightButtonLayout, View.INVISIBLE);
        toggleIconVisibility(leftButtonLayout, View.INVISIBLE);
        toggleIconVisibility(bottomButtonLayout, View.INVISIBLE);
        toggleIconVisibility(topButtonLayout, View.INVISIBLE);
        toggleIconVisibility(videoInfoLayout, View.VISIBLE);

        try {
            fragment.record();
            // Posted after record returns. The base is set to the current elapsed time so the
            // chronometer starts from zero, and the fragment is locked to landscape.
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    Chronometer chronoMeter = (Chronometer) findViewById(R.id.recording_timer_view);
                    chronoMeter.setBase(SystemClock.elapsedRealtime());
                    chronoMeter.start();
                    fragment.lockToLandscape(true);
                }
            });
            //disable video stopping for the first second
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    canStopVideoRecording = true;
                }
            }, ONE_SECOND);
        } catch (Exception error) {
            if (AppConfig.SERVER_ENV == ServerEnv.DEV) {
                error.printStackTrace();
            }
            isVideoRecordingInProgress = false;
            toggleIconVisibility(videoInfoLayout, View.INVISIBLE);
            toggleAllIconVisibility(View.VISIBLE);
            restartIconVisibilityHandler();
            if (!prefs.isSoundEnabled()) {
                enableShutterSound();
            }
            AlertUtils.showToast(StringMessages.get(R.string.error_recording_video));
            GlobalContext.<Statistics>get(GlobalContext.STATISTICS).recordError("Error on recording video", error.getMessage(), "");
        }
    }

    /**
     * Pushes the saved flash mode to the fragment before each capture. It does nothing when
     * features are not yet published or the camera has no flash.
     */
    private void setUpModes() {
        CameraFeatures features = GlobalContext.get(GlobalContext.CAMERA_FEATURES);
        if (features != null) {
            if (features.hasFlash()) {
                fragment.setFlashMode(prefs.getCameraSettings().getFlashMode().getMode());
            }
        }
    }

    /**
     * Does nothing unless the one-second gate is open and the fragment reports that it is
     * recording. UI restore is posted, and the unmute is posted again from inside that post.
     */
    private void stopVideoRecording() {
        if (canStopVideoRecording && fragment.isRecording()) {
            try {
                fragment.stopRecording();
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        isVideoRecordingInProgress = false;
                        updateMediaButton();
                        ((Chronometer) findViewById(R.id.recording_timer_view)).stop();
                        toggleIconVisibility(rightButtonLayout, View.VISIBLE);
                        toggleIconVisibility(leftButtonLayout, View.VISIBLE);
                        toggleIconVisibility(bottomButtonLayout, View.VISIBLE);
                        toggleIconVisibility(topButtonLayout, View.VISIBLE);
                        toggleIconVisibility(videoInfoLayout, View.INVISIBLE);
                        restartIconVisibilityHandler();
                        // Records the video statistic with the camera facing and the flash mode.
                        Map<String, String> params = new HashMap<>();
                        params.put("CameraMode", prefs.getCameraSettings().isFFCEnabled() ? FRONT_CAM : REAR_CAM);
                        params.put("FlashMode", prefs.getCameraSettings().getFlashMode().getMode());
                        GlobalContext.<Statistics>get(GlobalContext.STATISTICS).recordEvent(StatisticsEvent.CAPTURED_VIDEO, params);
                        fragment.lockToLandscape(false);
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (!prefs.isSoundEnabled()) {
                                    enableShutterSound();
                                }
                            }
                        });
                    }
                });
            } catch (IOException e) {
                if (AppConfig.SERVER_ENV == ServerEnv.DEV) {
                    e.printStackTrace();
                }
                isVideoRecordingInProgress = false;
                ((Chronometer) findViewById(R.id.recording_timer_view)).stop();
                toggleIconVisibility(videoInfoLayout, View.INVISIBLE);
                toggleAllIconVisibility(View.VISIBLE);
                restartIconVisibilityHandler();
                fragment.lockToLandscape(false);
                if (!prefs.isSoundEnabled()) {
                    enableShutterSound();
                }
                AlertUtils.showToast(StringMessages.get(R.string.error_recording_video));
                GlobalContext.<Statistics>get(GlobalContext.STATISTICS).recordError("Error on stopping video", e.getMessage(), "");
            }
        }
    }

    /**
     * Rows are icon ids built from the modes available for the saved capture mode and the
     * hardware. A click maps the id back with FlashMode.fromIcon, so each mode relies on having
     * its own icon.
     */
    private void showFlashModePopUp(ImageView flashModeButton) {
        if (GlobalContext.get(GlobalContext.CAMERA_FEATURES) == null) {
            AlertUtils.showShortToast(StringMessages.get(R.string.camera_not_ready));
            return;
        }
        final List<Integer> icons = new ArrayList<>();
        for (FlashMode flashMode : FlashMode.getAvailableModes(prefs.getCameraSettings().getCaptureMode(), GlobalContext.<CameraFeatures>get(GlobalContext.CAMERA_FEATURES).getSupportedFlashModes())) {
            icons.add(flashMode.getIconId());
        }
        // No available mode gives a toast instead of an empty popup.
        if (icons.isEmpty()) {
            AlertUtils.showShortToast(StringMessages.get(R.string.no_flash_mode_available));
        } else {
            AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                    updateFlashStatus(FlashMode.fromIcon(icons.get(position)));
                    ((PopupWindow) listView.getTag()).dismiss();
                }
            };
            showModePopup(flashModeButton, icons, clickListener);
        }
    }

    /**
     * Saves the mode even without flash hardware, but pushes it to the fragment only when features
     * are published and hasFlash is true. Then it updates the icon, shows the rows and restarts
     * the timer.
     */
    private void updateFlashStatus(FlashMode flashMode) {
        prefs.getCameraSettings().saveFlashMode(flashMode);
        CameraFeatures features = GlobalContext.get(GlobalContext.CAMERA_FEATURES);
        if (features != null && features.hasFlash()) {
            fragment.setFlashMode(flashMode.getMode());
        }
        flashModeButton.setImageResource(flashMode.getIconId());
        toggleAllIconVisibility(View.VISIBLE);
        restartIconVisibilityHandler();
    }

    /**
     * Offers every CaptureMode value without filtering; the clicked icon maps back through
     * CaptureMode.fromIcon.
     */
    private void showCameraModePopUp(ImageView captureModeButton) {
        final List<Integer> icons = new ArrayList<>();
        for (CaptureMode captureMode : CaptureMode.values()) {
            icons.add(captureMode.getIconId());
        }

        AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                CaptureMode captureMode = CaptureMode.fromIcon(icons.get(position));
                updateCaptureModeStatus(captureMode);
                ((PopupWindow) listView.getTag()).dismiss();
            }
        };
        showModePopup(captureModeButton, icons, clickListener);
    }

    /**
     * After saving, refreshes the flash and capture icons and the exposure and ISO views from the
     * saved settings, then shows the rows and restarts the timer.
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
     * Width is the first icon's intrinsic width times 1.25. popUpHeight is used only for the
     * vertical offset and is truncated before multiplying: three 48×48 icons give width 60 and
     * height (int)(64.8)=64×3=192. The popup is shown shifted up by the anchor height plus 192, so
     * it opens above the button; an empty list gives 0.
     */
    private void showModePopup(View view, List<Integer> icons, AdapterView.OnItemClickListener clickListener) {
        // Set before showing and cleared in the dismiss listener; the hide task reschedules itself
        // while it is true.
        isIconPopUpShowing = true;
        PopupWindow popupWindow = new PopupWindow(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View inflatedView = inflater.inflate(R.layout.fragment_list_popup, (ViewGroup) view.getParent(), false);
        ListView list = (ListView) inflatedView.findViewById(R.id.list_popup);
        list.setTag(popupWindow);
        int popUpWidth = (int) ((icons.isEmpty() ? 0 : getResources().getDrawable(icons.get(0)).getIntrinsicWidth()) * 1.25F);
        int popUpHeight = (int) ((icons.isEmpty() ? 0 : getResources().getDrawable(icons.get(0)).getIntrinsicHeight()) * 1.35F) * icons.size();
        list.setAdapter(new IconListViewAdapter(this, R.layout.fragment_list_popup_row, list, icons, clickListener));
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                isIconPopUpShowing = false;
            }
        });
        popupWindow.setWidth(popUpWidth);
        // Actual height wraps the rows; the computed height affects only where the popup is
        // placed.
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(inflatedView);
        popupWindow.showAsDropDown(view, 0, -(view.getHeight() + popUpHeight));
        popupWindow.setOutsideTouchable(true);
    }

    /**
     * Called when the self-timer starts. In video mode in portrait it warns the user to turn to
     * landscape; image mode does nothing.
     */
    public void onTimerStart() {
        switch (prefs.getCameraSettings().getCaptureMode()) {
            case VIDEO:
                if (isPortraitMode()) {
                    AlertUtils.showToast(StringMessages.get(R.string.turn_to_landscape_mode));
                }
                break;
            case IMAGE:
            default:
                break;
        }
    }

    /**
     * Image mode: a press during review closes the review instead of capturing, and a press while
     * a capture is running is ignored. Video mode checks, in order, timer, portrait, continuous
     * capture (cancel), an active recording (stop or minimum-time toast), and otherwise starts
     * recording.
     */
    public void onShutterButtonPress() {
        switch (prefs.getCameraSettings().getCaptureMode()) {
            case IMAGE:
                if (isImageReviewInProgress()) {
                    cancelImageReview();
                } else if (!isPictureTakeInProgress) {
                    takePicture();
                }
                break;
            case VIDEO:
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
     * isPictureTakeInProgress stays true until onTakePictureFinish or updateFragment clears it, or
     * the picture call fails.
     * Statistics are recorded only after fragment.takePicture() returns without throwing.
     */
    public void takePicture() {
        // Evaluated before the try, so a blocked capture shows only the toast from canTakePicture
        // and never reaches the rollback below.
        boolean canTakePicture = canTakePicture();
        try {
            if (canTakePicture) {
                isPictureTakeInProgress = true;
                if (!prefs.isSoundEnabled()) {
                    disableShutterSound();
                }
                setUpModes();
                fragment.takePicture();
                Map<String, String> params = new HashMap<>();
                params.put("CameraMode", prefs.getCameraSettings().isFFCEnabled() ? FRONT_CAM : REAR_CAM);
                params.put("FlashMode", prefs.getCameraSettings().getFlashMode().getMode());
                params.put("GeoTag", prefs.getGeoTaggingStatus() ? "Yes" : "No");
                params.put("orientation", isPortraitMode() ? "Portrait" : "Landscape");
                GlobalContext.<Statistics>get(GlobalContext.STATISTICS).recordEvent(StatisticsEvent.CAPTURED_IMAGE, params);
            }
        } catch (Exception error) {
            // Rollback clears the in-progress flag, unmutes if this call muted, shows an error
            // toast and records the error message.
            if (AppConfig.SERVER_ENV == ServerEnv.DEV) {
                error.printStackTrace();
            }
            isPictureTakeInProgress = false;
            if (!prefs.isSoundEnabled()) {
                enableShutterSound();
            }
            AlertUtils.showToast(StringMessages.get(R.string.error_taking_picture));
            GlobalContext.<Statistics>get(GlobalContext.STATISTICS).recordError("Error on taking picture", error.getMessage(), "");
        }
    }

    /**
     * An invisible fragment returns false silently. Otherwise the order of checks picks the toast:
     * capture in progress first, then autofocus, then timer.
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
     * Posted, so the replacement runs after the current callback. commitAllowingStateLoss lets the
     * transaction go through even after state was saved. Both capture flags are cleared because
     * the old fragment's work is gone.
     */
    private void updateFragment() {
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                fragment = CalnevikCameraFragment.newInstance();
                getFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
                //show auto focus view
                DeviceConfig config = GlobalContext.get(GlobalContext.DEVICE_CONFIG);
                if (config != null) {
                    // Places the focus marker at the screen centre, swapping axes outside
                    // portrait: with a stored 1080×1920 config, portrait gives (540, 960) and
                    // landscape gives (960, 540).
                    autoFocus.showAutoFocusViewAt((isPortraitMode()) ? (config.screenWidth / 2) : config.screenHeight / 2, (isPortraitMode()) ? (config.screenHeight / 2) : config.screenWidth / 2, false);
                }
                isPictureTakeInProgress = false;
                isVideoRecordingInProgress = false;
                showAvailableCameraFeatures();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Topics are subscribed on every resume and removed in onPause, so remote commands arrive
        // only while the activity is in front.
        GlobalContext.get(GlobalContext.TOPICS).subscribe(TopicEvents.WEAR_BUTTON_PRESS, wearClickListener);
        GlobalContext.get(GlobalContext.TOPICS).subscribe(TopicEvents.SPEECH_INPUT_EVENT, speechInputListener);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // The posted block runs only when a fragment exists and is visible, so it does
                // nothing after an onCreate that finished early.
                if (fragment != null && fragment.isVisible()) {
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
                    if (speechController != null && GlobalContext.get(GlobalContext.RUN_TIME_CONFIG).isSpeechRecognitionOn()) {
                        speechController.startListening();
                    }
                }
            }
        });
    }

    /**
     * onNextCount is called only when continuous capture is running; if it returns true the burst
     * goes on and the rest is skipped, leaving sound muted. Otherwise the sound is restored, the
     * review dialog and thumbnail are shown, and wear is notified.
     */
    public void onTakePictureFinish(final Bitmap bitmap) {
        isPictureTakeInProgress = false;
        if (!continuousPicController.isRunning() || !continuousPicController.onNextCount()) {
            if (!prefs.isSoundEnabled()) {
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
                imageReviewDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                View view = getLayoutInflater().inflate(R.layout.review_screen, null);
                ImageView image = view.findViewById(R.id.image_view);
                image.setImageBitmap(bitmap);
                imageReviewDialog.setContentView(view);
                imageReviewDialog.show();
                // Closes the review after the configured time through cancelImageReview, which
                // acts on whichever dialog is current when the delay ends.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cancelImageReview();
                    }
                }, prefs.getImageReviewTime().getValue());
            }
            final ImageView mediaButton = findViewById(R.id.media_button);
            if (mediaButton != null) {
                // ThumbnailUtils.extractThumbnail scales and centre-crops the bitmap to the
                // button's current size.
                mediaButton.setImageBitmap(ThumbnailUtils.extractThumbnail(bitmap, mediaButton.getWidth(), mediaButton.getHeight()));
                restartIconVisibilityHandler();
                toggleAllIconVisibility(View.VISIBLE);
            }
            if (notificationManager != null) {
                notificationManager.onPictureTakenFinish(bitmap);
            }
        }
    }

    /**
     * Acts only on a showing dialog and then drops the reference; a second call, or a call with no
     * dialog, does nothing.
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
     * Changes device-wide ringer mode and system stream volume, not just this app's sound, keeping
     * the user's settings of before the first mute.
     */
    private void disableShutterSound() {
        AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Example: with ringer normal and volume 5, the first call stores normal and 5, then sets
        // silent and 0; a second call before enable keeps the stored normal and 5 instead of
        // storing silent and 0.
        if (ringerModeBeforeMute == null) {
            ringerModeBeforeMute = manager.getRingerMode();
            systemVolumeBeforeMute = manager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        }
        manager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        manager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    /**
     * Gives back the ringer mode and system volume that disableShutterSound found.
     */
    private void enableShutterSound() {
        // Returns when no mute was recorded, so enable calls from failure paths without a matching
        // disable leave the audio alone. Clearing the field afterwards lets the next disable store
        // fresh values.
        if (ringerModeBeforeMute == null) {
            return;
        }
        AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        manager.setRingerMode(ringerModeBeforeMute);
        manager.setStreamVolume(AudioManager.STREAM_SYSTEM, systemVolumeBeforeMute, AudioManager.FLAG_PLAY_SOUND);
        ringerModeBeforeMute = null;
    }

    /**
     * Listener on the row itself, which stays visible because only its children are hidden.
     */
    private void setButtonLayoutListener(LinearLayout buttonLayout) {
        buttonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restartIconVisibilityHandler();
                toggleAllIconVisibility(View.VISIBLE);
            }
        });
    }

    private void stopIconVisibilityHandler() {
        if (iconHandler != null) {
            // Removes every pending task of this handler, which here is only the hide task; the
            // null field then means no timer is pending.
            iconHandler.removeCallbacksAndMessages(null);
            iconHandler = null;
        }
    }

    /**
     * Creates a new Handler on each call, so callers other than onCreate go through
     * restartIconVisibilityHandler, which clears the old one first. While a popup, timer or
     * controller popup is open the task reschedules instead of hiding; the tutorial toast shows
     * only while IS_TUTORIAL_SHOWN is unset.
     */
    private void startIconVisibilityHandler() {
        iconHandler = new Handler();
        iconHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isIconPopUpShowing || timer.isTimerRunning() || continuousPicController.isPopupShowing() || modeController.isPopUpShowing() || featureController.isPopUpShowing()) {
                    restartIconVisibilityHandler();
                } else {
                    if (!GlobalContext.getBoolean(GlobalContext.IS_TUTORIAL_SHOWN)) {
                        AlertUtils.showToast(StringMessages.get(R.string.tap_screen_edges_for_icon_reappear));
                        GlobalContext.bind(GlobalContext.IS_TUTORIAL_SHOWN, true);
                    }
                    stopIconVisibilityHandler();
                    toggleAllIconVisibility(View.INVISIBLE);
                }
            }
        }, EIGHT_SECONDS);
    }

    /**
     * Does nothing while recording, so no path brings icons back mid-recording. Showing also runs
     * showAvailableCameraFeatures, which can hide the flash or switch buttons again when the
     * hardware lacks them.
     */
    private void toggleAllIconVisibility(int visiblity) {
        if (!isVideoRecordingInProgress) {
            toggleIconVisibility(rightButtonLayout, visiblity);
            toggleIconVisibility(leftButtonLayout, visiblity);
            toggleIconVisibility(bottomButtonLayout, visiblity);
            toggleIconVisibility(topButtonLayout, visiblity);
            if (visiblity == View.VISIBLE) {
                showAvailableCameraFeatures();
            }
        }
    }

    /**
     * Changes the children's visibility, not the layout's, so the row still receives taps for its
     * background listener.
     */
    private void toggleIconVisibility(LinearLayout layout, int visibility) {
        int childcount = layout.getChildCount();
        for (int i = 0; i < childcount; i++) {
            layout.getChildAt(i).setVisibility(visibility);
        }
    }

    /**
     * Stopping first ensures only one hide task is ever pending.
     */
    private void restartIconVisibilityHandler() {
        stopIconVisibilityHandler();
        startIconVisibilityHandler();
    }

    /**
     * If the button has not been laid out (width or height 0), the task posts itself again on each
     * message-loop pass until it has a size. Then BitmapLoader loads the newest picture
     * asynchronously at that size; with no picture the icon is left unchanged.
     */
    private void updateMediaButton() {
        final ImageView mediaButton = findViewById(R.id.media_button);
        if (mediaButton != null) {
            mediaButton.post(new Runnable() {
                @Override
                public void run() {
                    if (mediaButton.getWidth() > 0 && mediaButton.getHeight() > 0) {
                        File latestPic = FileUtils.getLatestPic();
                        if (latestPic != null) {
                            new BitmapLoader(mediaButton, latestPic, null, true, mediaButton.getWidth(), mediaButton.getHeight()).execute();
                        }
                    } else {
                        updateMediaButton();
                    }
                }
            });
        }
    }

    /**
     * Priority: stop recording (still subject to the one-second gate), then cancel the timer, then
     * cancel continuous capture; only when none is active does back finish the activity.
     */
    @Override
    public void onBackPressed() {
        if (isVideoRecordingInProgress) {
            stopVideoRecording();
        } else if (timer.isTimerRunning()) {
            timer.cancelTimer();
            AlertUtils.showShortToast(StringMessages.get(R.string.timer_cancelled));
        } else if (continuousPicController.isRunning()) {
            continuousPicController.cancel();
        } else {
            finish();
        }
    }

    /**
     * Disables orientation events, stops the hide task, unsubscribes both topics, cancels the
     * timer and continuous capture, and stops speech listening after super.onPause.
     */
    @Override
    protected void onPause() {
        if (onOrientationChange != null) {
            onOrientationChange.disable();
        }
        stopIconVisibilityHandler();
        GlobalContext.get(GlobalContext.TOPICS).unsubscribe(TopicEvents.WEAR_BUTTON_PRESS, wearClickListener);
        GlobalContext.get(GlobalContext.TOPICS).unsubscribe(TopicEvents.SPEECH_INPUT_EVENT, speechInputListener);
        if (timer.isTimerRunning()) {
            timer.cancelTimer();
        }
        if (continuousPicController != null && continuousPicController.isRunning()) {
            continuousPicController.cancel();
        }
        super.onPause();
        if (speechController != null) {
            speechController.stopListening();
        }
    }

    /**
     * Unsubscribes both topics again and calls GlobalContextConfigurator.onAppExit before
     * super.onDestroy.
     */
    @Override
    public void onDestroy() {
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
        GlobalContext.get(GlobalContext.TOPICS).unsubscribe(TopicEvents.WEAR_BUTTON_PRESS, wearClickListener);
        GlobalContext.get(GlobalContext.TOPICS).unsubscribe(TopicEvents.SPEECH_INPUT_EVENT, speechInputListener);
        GlobalContextConfigurator.onAppExit();
        super.onDestroy();
    }

    /**
     * Starts the statistics session. On a fresh install it records the device stats, then calls
     * onInstall so the next start is not treated as fresh.
     */
    @Override
    protected void onStart() {
        super.onStart();
        GlobalContext.<Statistics>get(GlobalContext.STATISTICS).onStart();
        Preference prefs = GlobalContext.<Preference>get(GlobalContext.PREFS);
        if (prefs.isFreshInstall()) {
            collectUserConfigStats();
            prefs.onInstall();
        }

    }

    /**
     * Ends the statistics session begun in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        GlobalContext.<Statistics>get(GlobalContext.STATISTICS).onStop();
    }

    public HistogramCameraView getHistogramView() {
        return histogramView;
    }

    /**
     * Replaces the fragment when the screen orientation constant changes. The constructor disables
     * the listener, so events arrive only after an explicit enable.
     */
    private class OnOrientationChange extends OrientationEventListener {

        public OnOrientationChange(Context context) {
            super(context);
            disable();
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // ORIENTATION_UNKNOWN, reported for example when the device lies flat, is ignored.
            if (orientation == ORIENTATION_UNKNOWN) return;
            int currentOrientation = getScreenOrientation();
            // Reacts only when the derived constant changes, not on every degree reported. During
            // recording nothing happens and displayOrientation is not updated, so the first event
            // after recording compares against the value from before recording.
            if (currentOrientation != displayOrientation && !isVideoRecordingInProgress) {
                displayOrientation = currentOrientation;
                //if continuous picture is in progress pause it
                if (continuousPicController != null && continuousPicController.isRunning()) {
                    continuousPicController.pause();
                }
                updateFragment();
            }
        }

        /**
         * Infers the device's natural orientation from the current size and rotation. A 1080×1920
         * phone at ROTATION_0 is tall, so it maps to PORTRAIT; at ROTATION_90 it reports
         * 1920×1080, is wide, and maps to LANDSCAPE. A 1920×1080 tablet at ROTATION_0 takes the
         * else branch and maps to LANDSCAPE.
         */
        private int getScreenOrientation() {
            //retrieve screen/display rotation
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            //get display metrics
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            int orientation;
            // if the device's natural orientation is portrait:
            if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width || (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height) {
                switch (rotation) {
                    case Surface.ROTATION_0:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                    case Surface.ROTATION_90:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    case Surface.ROTATION_180:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        break;
                    case Surface.ROTATION_270:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        break;
                    // The default cases cover only rotation values outside the four Surface
                    // constants.
                    default:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                }
            }
            // if the device's natural orientation is landscape or if the device is square:
            else {
                switch (rotation) {
                    case Surface.ROTATION_0:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    case Surface.ROTATION_90:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                    case Surface.ROTATION_180:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        break;
                    case Surface.ROTATION_270:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        break;
                    default:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                }
            }

            return orientation;
        }
    }
}

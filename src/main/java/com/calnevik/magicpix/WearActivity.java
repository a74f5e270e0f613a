/*
 * Camera remote screen opened from the notification page: it shows the handset's last photo and
 * buttons for shutter, self-timer, flash mode, capture mode and camera switch, each of which sends
 * a message key to every connected node. onCreate connects a client, reads the settings and image
 * passed by NotificationListenerService, and wires the buttons once the WatchViewStub has inflated
 * its layout. When an image is present the icons start hidden; a tap on it shows them, and a
 * Handler hides them again after seven seconds unless a mode popup or the countdown is active. The
 * flags isTimerInProgress and isIconPopUpShowing tie the timer, popups and hiding together.
 */
package com.calnevik.magicpix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.wearable.view.WatchViewStub;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.calnevik.common.com.calnevik.common.camera.mode.CaptureMode;
import com.calnevik.common.com.calnevik.common.camera.mode.FlashMode;

import java.util.ArrayList;
import java.util.List;

public class WearActivity extends Activity {
    /**
     * Connected in onCreate, used by onButtonClicked for every message, and disconnected in
     * onDestroy.
     */
    private GoogleApiClient client = null;
    /**
     * Views shown and hidden together by toggleAllIconVisibility; filled only in the layout
     * callback, before any click can reach it.
     */
    private List<View> icons;
    private CountDownTimer timer;
    /**
     * Integer division gives 5300 / 1000 = 5, so the first tick displays "5" rather than "4".
     */
    private static final int TIMER_START_MILLIS = 5300;
    private static final int ONE_SECOND = 1000;
    private boolean isTimerInProgress;
    private boolean isIconPopUpShowing;
    /**
     * Holds the pending hide; null whenever no hide is scheduled.
     */
    private Handler iconHandler;
    /**
     * Delay after the last interaction before the icons are hidden again.
     */
    private static final int SEVEN_SECONDS = 7000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        client = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .build();
        client.connect();

        Bundle extras = getIntent().getExtras();
        // Missing extras or a missing key fall back to the default mode, so the screen also opens
        // when launched without settings.
        final FlashMode flashMode = extras == null ? FlashMode.getDefault() :
                FlashMode.fromMode(extras.getString("device.flash.mode",
                        FlashMode.getDefault().getMode()));
        final CaptureMode captureMode = extras == null ? CaptureMode.getDefault() :
                CaptureMode.fromMode(extras.getString("device.capture.mode",
                        CaptureMode.getDefault().getMode()));
        final boolean isFFCEnabled = extras != null && extras.getBoolean("device.ffc.status", false);

        // Null when no image was sent; then the icons stay visible and the hide timer is never
        // armed.
        final Bitmap lastTakenPic = extras != null ?
                (Bitmap) extras.getParcelable("latest.image.taken") : null;

        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        // The stub chooses and inflates the layout for the screen shape asynchronously, so every
        // view lookup and listener must be set up inside this callback.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                isTimerInProgress = false;
                isIconPopUpShowing = false;
                icons = new ArrayList<View>();
                final TextView timerView = (TextView) stub.findViewById(R.id.timer_view);
                icons.add(timerView);
                timerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The timer text works as a toggle: the first tap starts the countdown,
                        // the next cancels it.
                        if (!isTimerInProgress) {
                            startCountDownTimer(timerView);
                        } else {
                            stopCountDownTimer(timerView);
                        }
                    }
                });
                final ImageView shutterButton = (ImageView) stub.findViewById(R.id.shutter_button);
                icons.add(shutterButton);
                shutterButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // A shutter tap during the countdown cancels it with a toast instead of
                        // taking a picture.
                        if (isTimerInProgress) {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.timer_cancelled),
                                    Toast.LENGTH_SHORT).show();
                            stopCountDownTimer(timerView);
                        } else {
                            if (lastTakenPic != null) {
                                // The hide timer is re-armed only with a photo background, since
                                // that is the only case in which icons get hidden.
                                restartIconVisibilityHandler();
                            }
                            onButtonClicked("shutter.click");
                        }
                    }
                });
                final ImageView flashModeButton = (ImageView) stub.findViewById(R.id.flash_mode_button);
                icons.add(flashModeButton);
                // Starts with the icon for the handset's current flash mode; the popup changes it
                // later.
                flashModeButton.setImageResource(flashMode.getIconId());
                flashModeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (lastTakenPic != null) {
                            restartIconVisibilityHandler();
                        }
                        showFlashModePopUp(flashModeButton);

                    }
                });
                final ImageView captureModeButton = (ImageView) stub.findViewById(R.id.capture_mode_button);
                icons.add(captureModeButton);
                captureModeButton.setImageResource(captureMode.getIconId());
                captureModeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (lastTakenPic != null) {
                            restartIconVisibilityHandler();
                        }
                        showCameraModePopUp(captureModeButton);
                    }
                });
                final ImageView switchCamera = (ImageView) stub.findViewById(R.id.switch_camera);
                icons.add(switchCamera);
                switchCamera.setImageResource(isFFCEnabled ? R.drawable.camera_icon_front :
                        R.drawable.camera_icon_back);
                // The tag records which drawable is shown, because the click handler decides the
                // switch direction from it.
                switchCamera.setTag(isFFCEnabled ? R.drawable.camera_icon_front :
                        R.drawable.camera_icon_back);
                switchCamera.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (lastTakenPic != null) {
                            restartIconVisibilityHandler();
                        }
                        // Example: the tag is the front icon, so the button flips to the back icon
                        // and sends "capture.rear.mode.click"; the key names the camera chosen by
                        // this tap.
                        boolean isFFC = switchCamera.getTag().equals(R.drawable.camera_icon_front);
                        switchCamera.setImageResource(isFFC ? R.drawable.camera_icon_back :
                                R.drawable.camera_icon_front);
                        switchCamera.setTag(isFFC ? R.drawable.camera_icon_back :
                                R.drawable.camera_icon_front);

                        onButtonClicked(isFFC ? "capture.rear.mode.click" :
                                "capture.front.mode.click");
                    }
                });

                final ImageView bgLayout = (ImageView) stub.findViewById(R.id.bg_layout);
                bgLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(lastTakenPic != null) {
                            // A tap on the photo reveals every icon and arms the seven-second
                            // hide.
                            toggleAllIconVisibility(View.VISIBLE);
                            restartIconVisibilityHandler();
                        }
                    }
                });

                if(lastTakenPic != null){
                    bgLayout.setImageBitmap(lastTakenPic);
                    // With a photo, the screen starts with the icons hidden so the image is seen
                    // unobstructed.
                    toggleAllIconVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Fetches the connected nodes asynchronously and sends the key with no payload to each; does
     * nothing if client is null. The client stays connected so later clicks reuse it.
     */
    private void onButtonClicked(final String key) {
        if (client != null) {
            final PendingResult<NodeApi.GetConnectedNodesResult> nodes = Wearable.NodeApi.getConnectedNodes(client);
            nodes.setResultCallback(
                    new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                        @Override
                        public void onResult(NodeApi.GetConnectedNodesResult result) {
                            final List<Node> nodes = result.getNodes();
                            if (nodes != null) {
                                for (int i = 0; i < nodes.size(); i++) {
                                    final Node node = nodes.get(i);
                                    Wearable.MessageApi.sendMessage(client, node.getId(), key, null);
                                }
                            }
                        }
                    }
            );
        }
    }

    private void showFlashModePopUp(final ImageView flashModeButton) {
        final List<Integer> icons = new ArrayList<Integer>();
        for (FlashMode flashMode : FlashMode.values()) {
            // FLASH_RED_EYE is left out of the choices; every other flash mode gets one row.
            if (flashMode != FlashMode.FLASH_RED_EYE) {
                icons.add(flashMode.getIconId());
            }
        }
        AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // The tapped row's index selects an icon id, which fromIcon turns back into the
                // mode.
                FlashMode selectedFlashMode = FlashMode.fromIcon(icons.get(index));
                flashModeButton.setImageResource(selectedFlashMode.getIconId());
                ((PopupWindow) adapterView.getTag()).dismiss();
                // Sends the key that getKey maps for the chosen flash mode.
                onButtonClicked(getKey(selectedFlashMode));
            }
        };
        showModePopup(flashModeButton, icons, clickListener);
    }

    private void showCameraModePopUp(final ImageView captureModeButton) {
        final List<Integer> icons = new ArrayList<Integer>();
        for (CaptureMode cameraMode : CaptureMode.values()) {
            icons.add(cameraMode.getIconId());
        }
        AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                CaptureMode selectedCaptureMode = CaptureMode.fromIcon(icons.get(index));
                captureModeButton.setImageResource(selectedCaptureMode.getIconId());
                ((PopupWindow) adapterView.getTag()).dismiss();
                // Any mode other than IMAGE sends the video key.
                final String key = selectedCaptureMode == CaptureMode.IMAGE
                        ? "capture.image.mode.click" : "capture.video.mode.click";
                onButtonClicked(key);
            }
        };
        showModePopup(captureModeButton, icons, clickListener);
    }

    private void showModePopup(View anchor, List<Integer> icons,
                               AdapterView.OnItemClickListener clickListener) {
        // While set, the hide runnable keeps re-arming instead of hiding; the dismiss listener
        // below clears it.
        isIconPopUpShowing = true;
        // initialize a pop up window type
        final PopupWindow popupWindow = new PopupWindow(this);

        // the drop down list is at anchor.getParent() level, we must pass a valid parent
        // to inflate the View. The LayoutParams are those of the parent.
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.fragment_list_popup, (ViewGroup) anchor.getParent(), false);
        ListView lv = (ListView) popupView.findViewById(R.id.list_popup);
        // The popup is stored as the list's tag so the item click listeners can dismiss it through
        // adapterView.getTag().
        lv.setTag(popupWindow);

        // The popup is 1.25 times as wide as the first icon, for example a 48 px icon gives 60 px;
        // an empty list gives a width of 0.
        int dimension = icons.isEmpty() ? 0 : getResources().getDrawable(icons.get(0)).getIntrinsicWidth();
        int popUpWidth = (int) (dimension * 1.25F);
        lv.setAdapter(new PopUpListAdapter(this,
                R.layout.fragment_list_popup_row,
                lv,
                icons,
                clickListener));
        // Focusable so the popup takes touches and can be dismissed.
        popupWindow.setFocusable(true);
       popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                 isIconPopUpShowing = false;
            }
        });
        popupWindow.setWidth(popUpWidth);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(popupView);
        popupWindow.showAsDropDown(anchor, 0, 0);
        popupWindow.setOutsideTouchable(true);
    }


    private void startCountDownTimer(final TextView timerView) {
        isTimerInProgress = true;
        // Each start replaces the timer field; ticks show whole seconds left, for example 4300 ms
        // remaining displays "4".
        this.timer = new CountDownTimer(TIMER_START_MILLIS, ONE_SECOND) {

            @Override
            public void onTick(long millisUntilFinished) {
                timerView.setText(String.valueOf(millisUntilFinished / ONE_SECOND));
            }

            @Override
            public void onFinish() {
                // Clears the display and the in-progress flag before sending, so the shutter
                // message is handled as a normal shot.
                stopCountDownTimer(timerView);
                onButtonClicked("shutter.click");
            }
        }.start();
    }

    private void stopCountDownTimer(final TextView timerView) {
        // Does nothing when no countdown exists, so it can be called from both the toggle and the
        // shutter.
        if (timer != null) {
            timer.cancel();
            timer = null;
            timerView.setText("");
            isTimerInProgress = false;
        }
    }

    /**
     * Maps each listed flash mode to the message key the handset expects for it.
     */
    private String getKey(FlashMode selectedFlashMode) {
        switch (selectedFlashMode){
            case FLASH_AUTO:
                return "flash.auto.mode.click";
            case FLASH_ON:
                return "flash.on.mode.click";
            case FLASH_OFF:
                return "flash.off.mode.click";
            case FLASH_TORCH:
                return "flash.torch.mode.click";
            default:
                return "";
        }
    }


    /**
     * Cancels any pending hide and schedules a fresh one, so each interaction gives the icons
     * another seven seconds.
     */
    private void restartIconVisibilityHandler(){
        stopIconVisibilityHandler();
        startIconVisibilityHandler();
    }

    private void stopIconVisibilityHandler(){
        if(iconHandler != null) {
            // A null token removes every pending callback and message of this handler.
            iconHandler.removeCallbacksAndMessages(null);
            iconHandler = null;
        }
    }

    private void startIconVisibilityHandler(){
        iconHandler = new Handler();
        iconHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // While a popup is open or the countdown runs, the hide is postponed by another
                // seven seconds instead of happening.
                if(isIconPopUpShowing || isTimerInProgress ){
                    restartIconVisibilityHandler();
                }else {
                    stopIconVisibilityHandler();
                    toggleAllIconVisibility(View.INVISIBLE);
                }
            }
        }, SEVEN_SECONDS);
    }

    private void toggleAllIconVisibility(int visibility){
        for(View view: icons){
            view.setVisibility(visibility);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the countdown and any pending hide, so neither touches the views after the
        // activity is destroyed, and disconnects the client connected in onCreate.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        stopIconVisibilityHandler();
        // Disconnects the client connected in onCreate.
        client.disconnect();
        super.onDestroy();
    }

    /**
     * Shows one icon resource id per row for the mode popups and routes row taps to the popup's
     * listener.
     */
    private final class PopUpListAdapter extends ArrayAdapter<Integer> {
        private final Context context;
        private final int listRowResId;
        private final ListView lv;
        private final List<Integer> iconResId;
        private final AdapterView.OnItemClickListener itemClickListener;

        public PopUpListAdapter(Context context, int listRowResourceId, ListView list,
                                List<Integer> iconResId,
                                AdapterView.OnItemClickListener itemClickListener) {
            super(context, listRowResourceId, iconResId);
            this.context = context;
            this.lv = list;
            this.listRowResId = listRowResourceId;
            this.iconResId = iconResId;
            this.itemClickListener = itemClickListener;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // Reuses a recycled row when given one and inflates a new row only otherwise.
            if(rowView == null){
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(listRowResId, null);
            }
            int iconResId = this.iconResId.get(position);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
            imageView.setImageResource(iconResId);
            // The listener goes on the list view, so a tap on any row reaches the popup's handler
            // with that row's index.
            lv.setOnItemClickListener(this.itemClickListener);
            return rowView;
        }
    }
}

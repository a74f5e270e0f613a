/*
 * Builds a four-tab settings screen and binds each control on it to a stored preference, so every
 * change is saved as soon as the user makes it. onCreate reads the current values from the shared
 * Preference object, shows them, and attaches listeners that write back through the same object.
 * Choices from a list go through a radio-button dialog that reports the picked index to a
 * callback. Storage folders are picked from an album-list dialog. Voice-command phrases are
 * recorded through the platform speech recognizer and come back in onActivityResult, where
 * duplicates are rejected before saving.
 */
package com.calnevik.magicpix.camera;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.commonsware.cwac.camera.HistogramType;
import com.calnevik.magicpix.R;
import com.calnevik.magicpix.callback.CallBack;
import com.calnevik.magicpix.callback.YesNoCallback;
import com.calnevik.magicpix.camera.mode.ImageReviewTime;
import com.calnevik.magicpix.gallery.Album;
import com.calnevik.magicpix.global.GlobalContext;
import com.calnevik.magicpix.list.ListViewAdapter;
import com.calnevik.magicpix.prefs.Preference;
import com.calnevik.magicpix.prefs.SpeechPrefs;
import com.calnevik.magicpix.utils.AlertUtils;
import com.calnevik.magicpix.utils.FileUtils;
import com.calnevik.magicpix.utils.LocationUtils;
import com.calnevik.magicpix.utils.StringMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.calnevik.magicpix.global.GlobalContext.CAMERA_FEATURES;
import static com.calnevik.magicpix.global.GlobalContext.PREFS;
import static com.calnevik.magicpix.global.GlobalContext.RUN_TIME_CONFIG;
import static com.calnevik.magicpix.global.GlobalContext.get;

public class SettingsScreenActivity extends Activity {

    /**
     * Maps each tab constant to its header view; updateTabSelection walks these keys to mark one
     * header selected.
     */
    private Map<Integer, LinearLayout> tabViews = new HashMap<>();
    /**
     * The tab constants double as ViewFlipper child indexes, so they must match the order of the
     * flipper's children in the layout.
     */
    private static final int GENERAL_SETTINGS = 0;
    private static final int IMAGE_SETTINGS = 1;
    private static final int VIDEO_SETTINGS = 2;
    /**
     * Public so callers can open the screen straight on the voice tab by passing it under
     * SETTINGS_TAB_KEY.
     */
    public static final int VOICE_SETTINGS = 3;
    public static final String SETTINGS_TAB_KEY = "settings.tab.key";
    /**
     * Request codes for the speech recognizer and keys into speechViews; getSpeechPrefsKey turns
     * each one into its stored preference key.
     */
    private static final int SPEECH_SHUTTER_ID = 10;
    private static final int SPEECH_CAMERA_SWITCH_ID = 11;
    private static final int SPEECH_IMAGE_MODE_ID = 13;
    private static final int SPEECH_VIDEO_MODE_ID = 12;
    /**
     * Filled by setSpeechAndClickListener during onCreate; isValidSpeechInput loops over its keys
     * to check every recorded phrase.
     */
    private Map<Integer, TextView> speechViews = new HashMap<>();
    private Preference prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_screen);
        prefs = GlobalContext.get(PREFS);

        ImageView back = (ImageView) findViewById(R.id.back_button);

        final LinearLayout generalSettings = (LinearLayout) findViewById(R.id.general_settings);
        tabViews.put(GENERAL_SETTINGS, generalSettings);
        final LinearLayout imageSettings = (LinearLayout) findViewById(R.id.image_settings);
        tabViews.put(IMAGE_SETTINGS, imageSettings);
        final LinearLayout videoSettings = (LinearLayout) findViewById(R.id.video_settings);
        tabViews.put(VIDEO_SETTINGS, videoSettings);
        final LinearLayout voiceSettings = (LinearLayout) findViewById(R.id.voice_settings);
        tabViews.put(VOICE_SETTINGS, voiceSettings);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsScreenActivity.this.finish();
            }
        });

        // An explicit tab in the launching intent wins; otherwise the screen reopens on the tab
        // that was last saved in the runtime config.
        int defaultSelectedTab = getIntent().getIntExtra(SETTINGS_TAB_KEY,
                get(RUN_TIME_CONFIG).getSettingScreenSelectedTabId());
        final ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);

        // Called before the tab click listeners are attached, so the first tab shown comes from
        // the intent or the runtime config, not from a click.
        updateTabSelection(viewFlipper, defaultSelectedTab);

        generalSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTabSelection(viewFlipper, GENERAL_SETTINGS);
            }
        });
        imageSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTabSelection(viewFlipper, IMAGE_SETTINGS);
            }
        });
        videoSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTabSelection(viewFlipper, VIDEO_SETTINGS);
            }
        });
        voiceSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTabSelection(viewFlipper, VOICE_SETTINGS);
            }
        });

        final ToggleButton sound = (ToggleButton) findViewById(R.id.sound_on_off);
        sound.setChecked(prefs.isSoundEnabled());
        // The checked argument is not used; the handler reads the stored flag and saves its
        // inverse, so each toggle flips the saved value.
        sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean newValue = !prefs.isSoundEnabled();
                prefs.saveSoundEnabled(newValue);
            }
        });
        /**
         * Wear checkbox
         */
        final ToggleButton wearOnOff = (ToggleButton) findViewById(R.id.wear_on_off);
        wearOnOff.setChecked(prefs.isWearEnabled());
        // Like the sound toggle, this flips the stored wear flag instead of copying isChecked.
        wearOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean newValue = !prefs.isWearEnabled();
                prefs.saveWearStatus(newValue);
            }
        });

        final ToggleButton liveHistogram = (ToggleButton) findViewById(R.id.histogram_on_off);

        liveHistogram.setChecked(prefs.getCameraSettings().isHistogramEnabled());
        liveHistogram.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Flips the stored histogram flag held in the camera settings.
                boolean newValue = !prefs.getCameraSettings().isHistogramEnabled();
                prefs.getCameraSettings().saveHistogramStatus(newValue);
            }
        });
        final TextView histogramType = (TextView) findViewById(R.id.histogram_type);

        histogramType.setText(prefs.getCameraSettings().getHistogramType().getName());
        histogramType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog's radio indexes line up with this list, so the picked index is mapped
                // back to a name and then to the enum through fromName.
                final List<String> types = HistogramType.getAllTypes();
                // If the stored name is not in the list, indexOf gives -1 and the dialog opens
                // with nothing checked.
                int selectedId = types.indexOf(prefs.getCameraSettings().getHistogramType().getName());
                String title = StringMessages.get(R.string.histogram_type);
                showPopup(histogramType, title, types, selectedId, new RadioClickCallBack() {
                    @Override
                    public void onItemSelect(int selectedId) {
                        String name = types.get(selectedId);
                        histogramType.setText(name);
                        prefs.getCameraSettings().saveHistogramType(HistogramType.fromName(name));
                    }
                });
            }
        });

        final ToggleButton geoTag = (ToggleButton) findViewById(R.id.geotag_on_off);

        geoTag.setChecked(prefs.getGeoTaggingStatus());
        geoTag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Location location = LocationUtils.getLastKnownLocation();
                // A prompt is shown only when turning geotagging on with no last known location.
                // Yes opens the system location settings. No saves false and unchecks the button,
                // which fires this listener again with false.
                if (location == null && isChecked) {

                    YesNoCallback callBack = new YesNoCallback() {
                        @Override
                        public void onYes() {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }

                        @Override
                        public void onNo() {
                            prefs.saveGeoTaggingStatus(false);
                            geoTag.setChecked(false);
                        }
                    };
                    AlertUtils.showYesNoDialog(SettingsScreenActivity.this, geoTag, StringMessages.get(R.string.turn_on_gps), callBack);
                }
                // Runs whether or not the dialog appears, so true is saved at once and is only
                // undone if the user answers No.
                prefs.saveGeoTaggingStatus(isChecked);
            }
        });

        final ToggleButton mirrorFfc = (ToggleButton) findViewById(R.id.ffc_on_off);

        ToggleButton photoReview = (ToggleButton) findViewById(R.id.image_review_checkbox);
        photoReview.setChecked(prefs.isImageReviewEnabled());
        photoReview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Flips the stored review flag rather than reading the button state.
                boolean newValue = !prefs.isImageReviewEnabled();
                prefs.saveImageReviewStatus(newValue);
            }
        });


        mirrorFfc.setChecked(prefs.getCameraSettings().isMirrorFFCEnabled());
        mirrorFfc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Flips the stored front-camera mirror flag in the camera settings.
                boolean newValue = !prefs.getCameraSettings().isMirrorFFCEnabled();
                prefs.getCameraSettings().saveMirrorFFCStatus(newValue);
            }
        });

        final ToggleButton focalLengthView = (ToggleButton) findViewById(R.id.focal_length);
        focalLengthView.setChecked(prefs.isFocalLengthViewEnabled());
        focalLengthView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The focal-length, ISO and exposure overlay toggles all use the same
                // flip-the-stored-value pattern.
                boolean newValue = !prefs.isFocalLengthViewEnabled();
                prefs.saveFocalLengthViewStatus(newValue);
            }
        });
        final ToggleButton isoInfo = (ToggleButton) findViewById(R.id.iso_info);
        isoInfo.setChecked(prefs.isISOInfoViewEnabled());
        isoInfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean newValue = !prefs.isISOInfoViewEnabled();
                prefs.saveISOInfoViewStatus(newValue);
            }
        });
        final ToggleButton exposureInfo = (ToggleButton) findViewById(R.id.exposure_info);
        exposureInfo.setChecked(prefs.isExposureInfoViewEnabled());
        exposureInfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean newValue = !prefs.isExposureInfoViewEnabled();
                prefs.saveExposureInfoViewStatus(newValue);
            }
        });
        // Camera features can be absent from the global context, so a null check comes before
        // asking for resolutions.
        final List<Camera.Size> resolutions = get(CAMERA_FEATURES) == null ? null : get(CAMERA_FEATURES).getSupportedImageResolutions();

        // With no known resolutions the whole resolution row is hidden and no click handler is
        // attached.
        if (resolutions == null || resolutions.isEmpty()) {
            LinearLayout resolutionLayout = (LinearLayout) findViewById(R.id.image_resolution_layout);
            resolutionLayout.setVisibility(View.GONE);
        } else {
            final TextView imageResolutionSelector = (TextView) findViewById(R.id.image_resolution);
            // The stored picture size is an int pair in the order width, height.
            int[] currentSize = prefs.getCameraSettings().getPictureSize();
            imageResolutionSelector.setText(getFormattedResolutionString(currentSize[0], currentSize[1]));

            imageResolutionSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Fetched again on each click and used both for the labels and inside the
                    // callback, so list positions and sizes always match.
                    List<Camera.Size> resolutions = get(CAMERA_FEATURES).getSupportedImageResolutions();

                    if (resolutions != null && !resolutions.isEmpty()) {
                        List<String> listResolutions = new ArrayList<>();
                        // Stays 0 when the saved size is missing from the list. If the saved size
                        // is 1920x1080 and that is the third entry, selectedId becomes 2.
                        int selectedId = 0;
                        int defaultSize[] = prefs.getCameraSettings().getPictureSize();
                        for (Camera.Size resolution : resolutions) {
                            if (resolution.width == defaultSize[0] && resolution.height == defaultSize[1]) {
                                selectedId = resolutions.indexOf(resolution);
                            }
                            listResolutions.add(getFormattedResolutionString(resolution.width, resolution.height));
                        }
                        boolean isFFCEnabled = prefs.getCameraSettings().isFFCEnabled();
                        // The title names the front or rear camera depending on which one is
                        // active, e.g. the rear camera string, a space, then the resolution
                        // string.
                        String title = (isFFCEnabled ? StringMessages.get(R.string.front_camera) :
                                StringMessages.get(R.string.rear_camera)) + " " + StringMessages.get(R.string.resolution);

                        showPopup(imageResolutionSelector, title, listResolutions,
                                selectedId, R.layout.settings_resolution_popup, new RadioClickCallBack() {

                                    @Override
                                    public void onItemSelect(int selectedId) {
                                        // Maps the picked radio index back to a Camera.Size, then
                                        // updates the label and saves the size as a width, height
                                        // pair.
                                        int size[] = new int[] {resolutions.get(selectedId).width, resolutions.get(selectedId).height};
                                        imageResolutionSelector.setText(getFormattedResolutionString(size[0], size[1]));
                                        prefs.getCameraSettings().savePictureSize(size);
                                    }
                                }
                        );
                    }
                }
            });
        }

        final TextView reviewTimeSelector = (TextView) findViewById(R.id.review_time);

        // Shows the stored review time by its display name; the dialog lists every name from
        // ImageReviewTime.getAllTimes.
        reviewTimeSelector.setText(prefs.getImageReviewTime().getName());
        reviewTimeSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final List<String> reviewTimes = ImageReviewTime.getAllTimes();
                int selectedId = reviewTimes.indexOf(prefs.getImageReviewTime().getName());
                String title = StringMessages.get(R.string.picture_review_time);
                showPopup(reviewTimeSelector, title, reviewTimes, selectedId, new RadioClickCallBack() {
                    @Override
                    public void onItemSelect(int selectedId) {
                        String name = reviewTimes.get(selectedId);
                        reviewTimeSelector.setText(name);
                        // Turns the picked display name back into an ImageReviewTime through
                        // byName before saving it.
                        prefs.saveImageReviewTime(ImageReviewTime.byName(name));
                    }
                });
            }
        });

        final TextView defaultImageStorage = (TextView) findViewById(R.id.default_image_storage_location);

        // Shows only the last path segment of the current photo folder, not the full path.
        defaultImageStorage.setText(FileUtils.getPhotoDirectoryFile().getName());
        defaultImageStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String popupTitle = StringMessages.get(R.string.default_image_storage);
                // true selects the image folder preference; the video row below passes false.
                showSelectStoragePopup(defaultImageStorage, popupTitle, true);
            }
        });
        final TextView defaultVideoStorage = (TextView) findViewById(R.id.default_video_storage_location);

        defaultVideoStorage.setText(FileUtils.getVideoDirectoryFile().getName());
        defaultVideoStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String popupTitle = StringMessages.get(R.string.default_video_storage);
                showSelectStoragePopup(defaultVideoStorage, popupTitle, false);
            }
        });
        initSpeechControlTab();
    }

    /**
     * Joins width and height with " x ", e.g. 1920 and 1080 give "1920 x 1080"; used both for the
     * row label and for the dialog items.
     */
    private String getFormattedResolutionString(int x, int y) {
        return String.valueOf(x) + " x " + String.valueOf(y);
    }

    /**
     * Saves the choice first so the screen reopens on it later, then shows that flipper child and
     * marks only its header selected. An id with no header deselects every header and leaves the
     * flipper as it was.
     */
    private void updateTabSelection(ViewFlipper viewFlipper, int selectedId) {
        get(RUN_TIME_CONFIG).saveSettingsScreenSelectedTab(selectedId);
        for (int id : tabViews.keySet()) {
            if (id == selectedId) {
                viewFlipper.setDisplayedChild(selectedId);
                tabViews.get(id).setSelected(true);
            } else {
                tabViews.get(id).setSelected(false);
            }
        }
    }

    /**
     * Opens a dialog listing albums. Picking one saves its path as the default image or video
     * folder, and a create-album row lets the user add a folder, after which the list is refreshed
     * in place.
     */
    private void showSelectStoragePopup(final TextView parentView, String titleText,
                                        final boolean isImageStorage) {
        final Dialog dialog = new Dialog(SettingsScreenActivity.this, R.style.Dialog_No_Border);
        LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(R.layout.list_popup,
                (ViewGroup) (parentView.getParent()), false);
        TextView title = (TextView) view.findViewById(R.id.list_popup_title);

        title.setText(titleText);

        AlbumPathCallback albumSelectCallback = new AlbumPathCallback() {
            @Override
            public void onItemSelect(String albumPath) {
                Preference prefs = GlobalContext.get(PREFS);
                if (isImageStorage) {
                    prefs.updateDefaultImageDirectory(albumPath);
                    // The label is read back from FileUtils after the update, so it shows the
                    // folder that is actually in use.
                    parentView.setText(FileUtils.getPhotoDirectoryFile().getName());
                } else {
                    prefs.updateDefaultVideoDirectory(albumPath);
                    parentView.setText(FileUtils.getVideoDirectoryFile().getName());
                }
            }
        };

        final AlbumPathCallback finalAlbumSelectCallback = albumSelectCallback;
        final ListView albumListView = (ListView) view.findViewById(R.id.list_popup);

        final TextView createNewAlbum = (TextView) view.findViewById(R.id.text_list_row);
        createNewAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallBack callBack = new CallBack() {
                    @Override
                    public void onSuccess(Object object) {
                        AlertUtils.showToast(StringMessages.newAlbumAdded());
                        // Rebuilds the adapter on the still-open dialog so the new album shows up
                        // without closing the popup.
                        updateRestoreAdapter(dialog, albumListView, finalAlbumSelectCallback);
                    }

                    @Override
                    public void onFailure() {

                    }
                };
                AlertUtils.showAlbumCreationDialog(SettingsScreenActivity.this,
                        (ViewGroup) createNewAlbum.getParent(), callBack);
            }
        });
        // Fills the list before the dialog is shown; later refreshes reuse the same dialog and
        // callback.
        updateRestoreAdapter(dialog, albumListView, albumSelectCallback);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Loads the current albums and builds names in the same order, so a clicked row position
     * indexes straight into albums. A click passes that album's path to the callback and closes
     * the dialog.
     */
    private void updateRestoreAdapter(final Dialog dialog, ListView albumListView,
                                      final AlbumPathCallback callback) {
        final List<Album> albums = FileUtils.getAlbums();
        List<String> albumName = new ArrayList<>();
        for (Album album : albums) {
            albumName.add(album.getName());
        }

        AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Album album = albums.get(position);
                String albumPath = album.getAlbumPath();
                callback.onItemSelect(albumPath);
                dialog.dismiss();
            }
        };
        ListViewAdapter adapter = new ListViewAdapter(this,
                R.layout.restore_list_row, albumListView, albumName.toArray(new String[albumName.size()]),
                clickListener);
        albumListView.setAdapter(adapter);
        // The adapter is new, so this notify only asks the list to redraw with the fresh rows.
        adapter.notifyDataSetChanged();
    }

    /**
     * Uses the default settings_popup layout; the resolution picker calls the longer overload with
     * its own layout.
     */
    private void showPopup(final View parentView, final String titleText,
                           final List<String> items, int defaultSelectedId,
                           final RadioClickCallBack callback) {
        showPopup(parentView, titleText, items, defaultSelectedId, R.layout.settings_popup, callback);
    }

    /**
     * Builds a dialog with one radio button per item. Each button's id and tag are its list index,
     * so the callback gets the position in items. Any selection change reports that index and
     * closes the dialog; cancel closes it without calling back.
     */
    private void showPopup(final View parentView, final String titleText,
                           final List<String> items, int defaultSelectedId, int resource,
                           final RadioClickCallBack callback) {
        final Dialog dialog = new Dialog(SettingsScreenActivity.this, R.style.Dialog_No_Border);
        LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(resource, (ViewGroup) (parentView.getParent()), false);
        TextView title = (TextView) view.findViewById(R.id.popup_title);

        title.setText(titleText);

        RadioGroup group = (RadioGroup) view.findViewById(R.id.radio_group);
        for (int i = 0; i < items.size(); i++) {
            RadioButton button = (RadioButton) inflater.inflate(R.layout.radio_button_row,
                    (ViewGroup) parentView.getParent(), false)
                    .findViewById(R.id.radio_button);
            // The view id is the index so that the checked id from the RadioGroup can be looked up
            // back to this button.
            button.setId(i);
            button.setText(items.get(i));
            button.setTag(i);
            group.addView(button);
        }
        // Done before the change listener is attached, so setting the starting selection does not
        // fire the callback. Passing -1 leaves nothing checked.
        group.check(defaultSelectedId);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton button = (RadioButton) view.findViewById(group.getCheckedRadioButtonId());
                // The tag holds the boxed index set above, so this cast always gets the item
                // position.
                callback.onItemSelect((Integer) button.getTag());
                dialog.cancel();
            }
        });

        TextView cancelButton = (TextView) view.findViewById(R.id.cancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Binds the four voice-command rows, each under its own request id; this also fills
     * speechViews, which the result handler relies on.
     */
    private void initSpeechControlTab() {
        TextView shutterSpeech = (TextView) findViewById(R.id.shutter_speech);

        setSpeechAndClickListener(shutterSpeech, SPEECH_SHUTTER_ID);

        TextView cameraSwitchSpeech = (TextView) findViewById(R.id.camera_switch_speech);

        setSpeechAndClickListener(cameraSwitchSpeech, SPEECH_CAMERA_SWITCH_ID);

        TextView imageModeSpeech = (TextView) findViewById(R.id.image_mode_speech);

        setSpeechAndClickListener(imageModeSpeech, SPEECH_IMAGE_MODE_ID);

        TextView videoModeSpeech = (TextView) findViewById(R.id.video_mode_speech);

        setSpeechAndClickListener(videoModeSpeech, SPEECH_VIDEO_MODE_ID);
    }

    /**
     * Registers the view under its id, shows the saved phrase or the placeholder, and starts
     * speech capture for that id when tapped.
     */
    private void setSpeechAndClickListener(TextView speechView, final int id) {
        speechViews.put(id, speechView);
        SpeechPrefs speechPrefs = prefs.getSpeechPrefs();
        String speech = speechPrefs.getSpeech(getSpeechPrefsKey(id));

        updateSpeechText(speechView, speech);
        speechView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                promptSpeechInput(id);
            }
        });
    }

    private void updateSpeechText(TextView speechView, String speech) {
        // An empty saved phrase shows the tap-to-record hint in gray; a recorded phrase shows in
        // the menu background color.
        speechView.setText(speech.isEmpty() ? StringMessages.get(R.string.tap_to_record) : speech);
        speechView.setTextColor(speech.isEmpty() ? getResources().getColor(R.color.gray) :
                getResources().getColor(R.color.menu_background));
    }

    /**
     * Starts the free-form recognizer in the default locale, using the command id as the request
     * code so the result can be sent to the right row.
     */
    private void promptSpeechInput(int id) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, StringMessages.get(R.string.speech_prompt));
        try {
            startActivityForResult(intent, id);
        } catch (ActivityNotFoundException a) {
            // Thrown when no activity handles the recognition intent, so the user gets a short
            // toast instead of a crash.
            AlertUtils.showShortToast(StringMessages.get(R.string.speech_not_supported));
        }
    }

    @Override
    protected void onActivityResult(int requestId, int resultCode, Intent data) {
        super.onActivityResult(requestId, resultCode, data);
        // Cancelled or empty results are ignored. Otherwise the first entry in the results list is
        // taken as the phrase.
        if (resultCode == RESULT_OK && data != null) {
            SpeechPrefs speechPrefs = prefs.getSpeechPrefs();
            ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String speech = result.get(0);

            // The request code must be one of the four speech ids, and the phrase must not already
            // be in use, before the row is updated and the phrase is saved under that command's
            // key.
            if (isValidSpeechID(requestId) && isValidSpeechInput(speech)) {
                updateSpeechText(speechViews.get(requestId), speech);
                speechPrefs.saveSpeech(getSpeechPrefsKey(requestId), speech);
            }
        }
    }

    /**
     * Guards against results for request codes other than the four speech commands.
     */
    private boolean isValidSpeechID(int id) {
        return (id == SPEECH_SHUTTER_ID || id == SPEECH_CAMERA_SWITCH_ID ||
                id == SPEECH_IMAGE_MODE_ID || id == SPEECH_VIDEO_MODE_ID);
    }

    /**
     * Rejects null or empty text and any phrase that matches, ignoring case, one already saved for
     * any command, including the one being re-recorded. If the shutter phrase is "snap", saying
     * "Snap" for video mode shows the in-use toast and returns false.
     */
    private boolean isValidSpeechInput(String speech) {
        if (speech == null || speech.isEmpty()) {
            return false;
        }
        SpeechPrefs speechPrefs = prefs.getSpeechPrefs();
        for (int id : speechViews.keySet()) {
            if (speechPrefs.getSpeech(getSpeechPrefsKey(id)).equalsIgnoreCase(speech)) {
                AlertUtils.showToast(speech + StringMessages.get(R.string.already_in_use));
                return false;
            }
        }
        return true;
    }

    /**
     * Turns a speech id into its preference key; any other id gives null.
     */
    private String getSpeechPrefsKey(int id) {
        String key = null;

        switch (id) {
            case SPEECH_SHUTTER_ID:
                key = "speech.shutter";
                break;
            case SPEECH_CAMERA_SWITCH_ID:
                key = "speech.camera.switch";
                break;
            case SPEECH_VIDEO_MODE_ID:
                key = "speech.video.mode";
                break;
            case SPEECH_IMAGE_MODE_ID:
                key = "speech.image.mode";
                break;
        }
        return key;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only passes the change to the superclass; nothing on the screen is rebuilt here.
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returns the full path of the album picked in the storage dialog.
     */
    private interface AlbumPathCallback {

        void onItemSelect(String albumPath);
    }

    /**
     * Returns the list index of the radio button picked in showPopup.
     */
    private interface RadioClickCallBack {

        void onItemSelect(int selectedId);
    }
}

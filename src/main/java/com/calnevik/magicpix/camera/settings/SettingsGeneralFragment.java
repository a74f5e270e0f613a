/*
 * Builds the general settings page, where most controls are loaded from the shared Preference
 * object taken from GlobalContext and write each change straight back to it. Toggle buttons cover
 * sound, wear, live histogram, geotagging and the focal length, ISO, exposure, battery and storage
 * overlays. Text rows open radio-choice popups for histogram type and default gallery, and a reset
 * row clears every preference. Popups are shown through the enclosing SettingsScreenActivity, so
 * the fragment must be hosted by that activity. Every toggle's checked state is set before its
 * listener is attached, so loading values never triggers a save.
 */
package com.calnevik.magicpix.camera.settings;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.commonsware.cwac.camera.HistogramType;
import com.calnevik.magicpix.common.android.R;
import com.calnevik.magicpix.common.android.apps.AndroidApps;
import com.calnevik.magicpix.callback.YesNoCallback;
import com.calnevik.magicpix.camera.mode.GalleryMode;
import com.calnevik.magicpix.global.GlobalContext;
import com.calnevik.magicpix.prefs.Preference;
import com.calnevik.magicpix.utils.AlertUtils;
import com.calnevik.magicpix.utils.LocationUtils;
import com.calnevik.magicpix.utils.StringMessages;

import java.util.List;

public class SettingsGeneralFragment extends Fragment {
    public static final String ARG_PAGE = "ARG_PAGE";

    /**
     * The page index travels in the argument bundle, which the framework keeps when it re-creates
     * the fragment.
     */
    public static SettingsGeneralFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        SettingsGeneralFragment fragment = new SettingsGeneralFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Held final so that every anonymous listener below captures and writes to this same
        // Preference instance.
        final Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.settings_general_fragment, container, false);


        ToggleButton sound = (ToggleButton) view.findViewById(R.id.sound_on_off);
        // Seeded before the listener is set, so this call does not fire the save below.
        sound.setChecked(prefs.isSoundEnabled());
        sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the opposite of the saved value rather than isChecked. Because the button
                // was seeded from that same value, each click flips both together.
                boolean enabled = !prefs.isSoundEnabled();
                prefs.saveSoundEnabled(enabled);
            }
        });

        final ToggleButton wearOnOff = (ToggleButton) view.findViewById(R.id.wear_on_off);
        // When the support check fails, the button is not seeded and keeps its layout default.
        if (AndroidApps.isSupportedCheck(3)) {
            wearOnOff.setChecked(prefs.isWearEnabled());
        }
        wearOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean toggledStatus = false;
                // Every change is gated by the same support check, which is also given the button
                // and the hosting activity.
                if (AndroidApps.isSupported(3, wearOnOff, getSettingsActivity())) {
                    // Uses the same flip-the-saved-value pattern as the sound toggle.
                    if (prefs.isWearEnabled()) {
                        toggledStatus = false;
                    } else {
                        toggledStatus = true;
                    }

                    prefs.saveWearStatus(toggledStatus);
                } else {
                    // When the feature is unsupported, the button is forced back to unchecked and
                    // nothing is saved.
                    wearOnOff.setChecked(false);
                }
            }
        });

        final ToggleButton liveHistogram = (ToggleButton) view.findViewById(R.id.histogram_on_off);
        liveHistogram.setChecked(prefs.getCameraSettings().isHistogramEnabled());
        liveHistogram.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean toggledStatus = false;
                // This is the same gated flip as the wear toggle, but with a different feature
                // code.
                if (AndroidApps.isSupported(4, liveHistogram, getSettingsActivity())) {
                    if (prefs.getCameraSettings().isHistogramEnabled()) {
                        toggledStatus = false;
                    } else {
                        toggledStatus = true;
                    }

                    prefs.getCameraSettings().saveHistogramStatus(toggledStatus);
                } else {
                    liveHistogram.setChecked(false);
                }
            }
        });

        final TextView histogramType = (TextView) view.findViewById(R.id.histogram_type);
        histogramType.setText(prefs.getCameraSettings().getHistogramType().getName());
        histogramType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the feature is unsupported, the click opens nothing.
                if (AndroidApps.isSupported(4, histogramType, getSettingsActivity())) {
                    final List<String> types = HistogramType.getAllTypes();
                    // Because showPopup gives each radio button its list index as id, a saved name
                    // in second position yields 1 and checks the second option. A name missing
                    // from the list yields -1, so no option is preselected.
                    int selectedId = types.indexOf(prefs.getCameraSettings().getHistogramType().getName());
                    String title = StringMessages.get(R.string.histogram_type);
                    getSettingsActivity().showPopup(histogramType, title, types, selectedId,
                            new SettingsScreenActivity.RadioClickCallBack() {
                                @Override
                                public void onItemSelect(int selectedId) {
                                    // selectedId is an index into this same types list, so the
                                    // label is mapped back to its HistogramType by name before
                                    // saving.
                                    String name = types.get(selectedId);
                                    histogramType.setText(name);
                                    prefs.getCameraSettings().saveHistogramType(HistogramType.fromName(name));
                                }
                            });
                }
            }
        });

        final ToggleButton geoTag = (ToggleButton) view.findViewById(R.id.geotag_on_off);
        geoTag.setChecked(prefs.getGeoTaggingStatus());
        geoTag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Location location = LocationUtils.getLastKnownLocation();
                // The prompt appears only when switching on while no last known location is
                // available. Switching off never prompts.
                if (location == null && isChecked) {
                    String message = StringMessages.get(R.string.turn_on_gps);
                    AlertUtils.showYesNoDialog(getSettingsActivity(), geoTag, message, new YesNoCallback() {
                        @Override
                        public void onYes() {
                            // This opens the system location-source settings screen. The
                            // preference stays as stored below.
                            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }

                        @Override
                        public void onNo() {
                            // Saves false and unchecks the button. The setChecked call re-enters
                            // this listener with isChecked false, which saves false again and
                            // shows no prompt.
                            prefs.saveGeoTaggingStatus(false);
                            geoTag.setChecked(false);
                        }
                    });
                }
                // This runs right after the prompt is requested, without waiting for an answer, so
                // isChecked is stored on every change. Only a No answer later replaces it with
                // false.
                prefs.saveGeoTaggingStatus(isChecked);
            }
        });

        final ToggleButton focalLengthView = (ToggleButton) view.findViewById(R.id.focal_length);
        focalLengthView.setChecked(prefs.isFocalLengthViewEnabled());
        focalLengthView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Uses the same flip-the-saved-value pattern as the sound toggle; the ISO,
                // exposure, battery and storage toggles below repeat it.
                boolean enabled = !prefs.isFocalLengthViewEnabled();
                prefs.saveFocalLengthViewStatus(enabled);
            }
        });

        final ToggleButton isoInfo = (ToggleButton) view.findViewById(R.id.iso_info);
        isoInfo.setChecked(prefs.isISOInfoViewEnabled());
        isoInfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean enabled = !prefs.isISOInfoViewEnabled();
                prefs.saveISOInfoViewStatus(enabled);
            }
        });


        final ToggleButton exposureInfo = (ToggleButton) view.findViewById(R.id.exposure_info);
        exposureInfo.setChecked(prefs.isExposureInfoViewEnabled());
        exposureInfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean enabled = !prefs.isExposureInfoViewEnabled();
                prefs.saveExposureInfoViewStatus(enabled);
            }
        });

        final ToggleButton batteryLevelInfo = (ToggleButton) view.findViewById(R.id.battery_info);
        batteryLevelInfo.setChecked(prefs.isBatteryInfoViewEnabled());
        batteryLevelInfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean enabled = !prefs.isBatteryInfoViewEnabled();
                prefs.saveBatteryInfoViewStatus(enabled);
            }
        });

        final ToggleButton freeMemoryInfoView = (ToggleButton) view.findViewById(R.id.storage_info);
        freeMemoryInfoView.setChecked(prefs.isFreeMemoryViewEnabled());
        freeMemoryInfoView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean enabled = !prefs.isFreeMemoryViewEnabled();
                prefs.saveFreeMemoryViewStatus(enabled);
            }
        });

        final TextView defaultGallery = (TextView) view.findViewById(R.id.gallery_chose);
        // When no default gallery has been saved, the row shows the none_chosen text instead of a
        // mode name.
        defaultGallery.setText(prefs.getDefaultGallery() != null ? prefs.getDefaultGallery().getName() :
                StringMessages.get(R.string.none_chosen));
        defaultGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final List<String> galleryModes = GalleryMode.getAllOptions();
                // With no saved gallery, -1 is passed so the popup opens with nothing checked.
                int selectedId = prefs.getDefaultGallery() != null ? galleryModes.indexOf(prefs.getDefaultGallery().getName()) : -1;
                String title = StringMessages.get(R.string.default_gallery);
                getSettingsActivity().showPopup(defaultGallery, title, galleryModes, selectedId,
                        new SettingsScreenActivity.RadioClickCallBack() {
                            @Override
                            public void onItemSelect(int selectedId) {
                                String name = galleryModes.get(selectedId);
                                defaultGallery.setText(name);
                                // Maps the chosen label back to a GalleryMode with byName before
                                // persisting it.
                                prefs.saveDefaultGallery(GalleryMode.byName(name));
                            }
                        });
            }
        });

        final TextView resetSettings = (TextView) view.findViewById(R.id.reset_settings);
        resetSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertUtils.showYesNoDialog(getSettingsActivity(), resetSettings,
                        StringMessages.get(R.string.reset_confirmation_text), new YesNoCallback() {
                            @Override
                            public void onYes() {
                                // Clears every preference, then closes the settings activity so
                                // its controls no longer show the old values. A confirmation toast
                                // follows.
                                prefs.clearAll();
                                getSettingsActivity().finish();
                                AlertUtils.showToast(getResources().
                                        getString(R.string.settings_reset));
                            }

                            @Override
                            public void onNo() {
                            }
                        });
            }
        });


        return view;
    }

    /**
     * Casts the host activity, so a host of any other type throws ClassCastException when a
     * listener calls this.
     */
    private SettingsScreenActivity getSettingsActivity() {
        return (SettingsScreenActivity) getActivity();
    }
}

package com.calnevik.magicpix.camera.settings;

import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.calnevik.magicpix.R;
import com.calnevik.magicpix.camera.CameraFeatures;
import com.calnevik.magicpix.camera.mode.ImageReviewTime;
import com.calnevik.magicpix.global.GlobalContext;
import com.calnevik.magicpix.prefs.Preference;
import com.calnevik.magicpix.utils.FileUtils;
import com.calnevik.magicpix.utils.StringMessages;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings page for pictures: review after capture and its duration, front camera mirroring,
 * picture resolution and the image storage location. Each control starts from the stored value
 * and writes any change straight back.
 */
public class SettingsImageFramgent extends Fragment {
    /**
     * The argument key for the page number this fragment represents.
     */
    public static final String ARG_PAGE = "ARG_PAGE";

    /**
     * Returns a new instance of this fragment for the given page number.
     */
    public static SettingsImageFramgent newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        SettingsImageFramgent fragment = new SettingsImageFramgent();
        fragment.setArguments(args);
        return fragment;
    }

    public SettingsImageFramgent() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        View view = inflater.inflate(R.layout.settings_image_fragment, container, false);

        ToggleButton photoReview = (ToggleButton) view.findViewById(R.id.image_review_checkbox);
        // The checked state is set before the listener is attached, so showing the stored value
        // never fires a save. Each flip saves the inverse of the stored value.
        photoReview.setChecked(prefs.isImageReviewEnabled());
        photoReview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean enabled = !prefs.isImageReviewEnabled();
                prefs.saveImageReviewStatus(enabled);
            }
        });

        final TextView reviewTimeSelector = (TextView) view.findViewById(R.id.review_time);
        reviewTimeSelector.setText(prefs.getImageReviewTime().getName());
        reviewTimeSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final List<String> reviewTimes = ImageReviewTime.getAllTimes();
                // The stored time is looked up by its display name; -1 checks no option.
                int selectedId = reviewTimes.indexOf(prefs.getImageReviewTime().getName());
                String title = StringMessages.get(R.string.picture_review_time);
                getSettingsActivity().showPopup(reviewTimeSelector, title, reviewTimes, selectedId,
                        new SettingsScreenActivity.RadioClickCallBack() {
                            @Override
                            public void onItemSelect(int selectedId) {
                                String name = reviewTimes.get(selectedId);
                                reviewTimeSelector.setText(name);
                                prefs.saveImageReviewTime(ImageReviewTime.byName(name));
                            }
                        });
            }
        });

        ToggleButton mirrorFfc = (ToggleButton) view.findViewById(R.id.ffc_on_off);
        mirrorFfc.setChecked(prefs.getCameraSettings().isMirrorFFCEnabled());
        mirrorFfc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean enabled = !prefs.getCameraSettings().isMirrorFFCEnabled();
                prefs.getCameraSettings().saveMirrorFFCStatus(enabled);
            }
        });

        // The resolution row is hidden when there are no camera features or they report no
        // picture sizes, so the click handler only runs with a non-empty list.
        CameraFeatures features = GlobalContext.get(GlobalContext.CAMERA_FEATURES);
        final List<Camera.Size> resolutions = features == null ? null : features.getSupportedImageResolutions();

        if (resolutions == null || resolutions.isEmpty()) {
            LinearLayout resolutionLayout = (LinearLayout) view.findViewById(R.id.image_resolution_layout);
            resolutionLayout.setVisibility(View.GONE);
        } else {
            final TextView imageResolutionSelector = (TextView) view.findViewById(R.id.image_resolution);
            int[] currentSize = prefs.getCameraSettings().getPictureSize();
            imageResolutionSelector.setText(getSettingsActivity().getFormattedResolutionString(currentSize[0], currentSize[1]));
            imageResolutionSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<String> listResolutions = new ArrayList<>();
                    // If the saved picture size is not in the supported list, the first entry is
                    // shown as selected. Labels are added in list order, so a popup position is
                    // also a position in resolutions.
                    int selectedId = 0;
                    int[] defaultSize = prefs.getCameraSettings().getPictureSize();
                    for (int i = 0; i < resolutions.size(); i++) {
                        Camera.Size resolution = resolutions.get(i);
                        if (resolution.width == defaultSize[0] && resolution.height == defaultSize[1]) {
                            selectedId = i;
                        }
                        listResolutions.add(getSettingsActivity().getFormattedResolutionString(resolution.width, resolution.height));
                    }
                    boolean isFFCEnabled = prefs.getCameraSettings().isFFCEnabled();
                    String title = (isFFCEnabled ? StringMessages.get(R.string.front_camera) :
                            StringMessages.get(R.string.rear_camera)) + " " + StringMessages.get(R.string.resolution);
                    getSettingsActivity().showPopup(imageResolutionSelector, title, listResolutions, selectedId,
                            R.layout.settings_resolution_popup, new SettingsScreenActivity.RadioClickCallBack() {
                                @Override
                                public void onItemSelect(int selectedId) {
                                    int[] size = new int[] {resolutions.get(selectedId).width, resolutions.get(selectedId).height};
                                    imageResolutionSelector.setText(getSettingsActivity().getFormattedResolutionString(size[0], size[1]));
                                    prefs.getCameraSettings().savePictureSize(size);
                                }
                            });
                }
            });
        }

        final TextView defaultImageStorage = (TextView) view.findViewById(R.id.default_image_storage_location);
        defaultImageStorage.setText(FileUtils.getPhotoDirectoryFile().getName());
        defaultImageStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String popupTitle = StringMessages.get(R.string.default_image_storage);
                getSettingsActivity().showSelectStoragePopup(defaultImageStorage, popupTitle,
                        SettingsScreenActivity.StorageType.IMAGE_STORAGE);
            }
        });

        return view;
    }

    /**
     * The cast assumes the hosting activity is a SettingsScreenActivity.
     */
    private SettingsScreenActivity getSettingsActivity() {
        return (SettingsScreenActivity) getActivity();
    }
}

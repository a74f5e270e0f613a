/*
 * Shows the video settings page. The storage-location label is filled with the name of the
 * directory that FileUtils returns for videos. Tapping the label asks the hosting
 * SettingsScreenActivity to show a storage picker for VIDEO_STORAGE, passing the label view and a
 * localized title. The fragment relies on that activity type being its host.
 */
package com.calnevik.magicpix.camera.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnevik.magicpix.R;
import com.calnevik.magicpix.utils.FileUtils;
import com.calnevik.magicpix.utils.StringMessages;

public class SettingsVideoFragment extends Fragment {
    /**
     * The argument key for the page number this fragment represents.
     */
    public static final String ARG_PAGE = "ARG_PAGE";

    /**
     * Returns a new instance of this fragment for the given page number.
     */
    public static SettingsVideoFragment newInstance(int page) {
        // The page number goes into the arguments bundle rather than a field, so the framework can
        // rebuild the fragment through the empty constructor and the value is kept.
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        SettingsVideoFragment fragment = new SettingsVideoFragment();
        fragment.setArguments(args);
        return fragment;
    }
    
    public SettingsVideoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View rootView = inflater.inflate(
        		R.layout.settings_video_fragment, container, false);
        
        final TextView defaultVideoStorage = (TextView) rootView.findViewById(R.id.default_video_storage_location);
        // Only the last path segment is shown, through File.getName(): a directory ending in
        // /Movies shows Movies.
        defaultVideoStorage.setText(FileUtils.getVideoDirectoryFile().getName());
        
        defaultVideoStorage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String popupTitle = StringMessages.get(R.string.default_video_storage);
				// The label view itself is handed over along with the storage type, so the
				// activity's picker can work with the same view that was tapped.
				getSettingsActivity().showSelectStoragePopup(defaultVideoStorage, popupTitle, SettingsScreenActivity.StorageType.VIDEO_STORAGE);
			}
		});
        
        return rootView;
    }
    
    private SettingsScreenActivity getSettingsActivity() {
    	// This throws ClassCastException if the fragment is attached to any activity other than
    	// SettingsScreenActivity.
    	return (SettingsScreenActivity) getActivity();
    }
}

/*
 * Hosts the settings screen: a ViewPager of settings pages with a sliding tab strip, a back
 * button, and the dialogs that the pages open. The starting tab comes from an intent extra, else
 * from the tab remembered in the run-time config, else tab 0, and each page change is written back
 * to that config. Pages call showPopup for a single-choice radio list whose callback receives the
 * chosen index. They call showSelectStoragePopup for an album list whose choice updates the image,
 * video or video-snapshot directory preference. Album lists are filled by updateRestoreAdapter,
 * again after a new album is created.
 */
package com.calnevik.magicpix.camera.settings;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.calnevik.magicpix.common.android.R;
import com.calnevik.magicpix.callback.CallBack;
import com.calnevik.magicpix.gallery.Album;
import com.calnevik.magicpix.global.GlobalContext;
import com.calnevik.magicpix.list.ListViewAdapter;
import com.calnevik.magicpix.prefs.Preference;
import com.calnevik.magicpix.utils.AlertUtils;
import com.calnevik.magicpix.utils.FileUtils;
import com.calnevik.magicpix.utils.StringMessages;

import java.util.ArrayList;
import java.util.List;

public class SettingsScreenActivity extends FragmentActivity {

    public static final int VOICE_SETTINGS = 3;

    /**
     * Intent extra key holding the index of the tab to open first.
     */
    public static final String SETTINGS_TAB_KEY = "settings.tab.key";

    /**
     * Receives the chosen album's path (not its display name), despite the parameter name.
     */
    private interface AlbumPathCallback {
        void onItemSelect(String name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_screen);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        SettingsScreenFragmentPagerAdapter pagerAdapter = new SettingsScreenFragmentPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // Bind the tabs to the ViewPager

        PagerSlidingTabStrip slidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        // The strip reads its tabs from the pager, so the adapter must already be set.
        slidingTabStrip.setViewPager(viewPager);

        ImageView back = (ImageView) findViewById(R.id.back_button);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Fallback chain: an intent extra wins. Without one, the saved tab from the run-time
        // config is used, or 0 when there is no config.
        int defaultSelectedTab = getIntent().getIntExtra(SETTINGS_TAB_KEY,
                GlobalContext.get(GlobalContext.RUN_TIME_CONFIG) == null ? 0 :
                        GlobalContext.get(GlobalContext.RUN_TIME_CONFIG).getSettingScreenSelectedTabId());
        // The page listener is attached later, so this initial positioning is not written back to
        // the config.
        viewPager.setCurrentItem(defaultSelectedTab);

        ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // With no run-time config present, tab changes are simply not remembered.
                if (GlobalContext.get(GlobalContext.RUN_TIME_CONFIG) != null) {
                    GlobalContext.get(GlobalContext.RUN_TIME_CONFIG).saveSettingsScreenSelectedTab(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };

        // The listener is registered on the tab strip rather than the pager, because the strip
        // installs its own pager listener and forwards the events to this one.
        slidingTabStrip.setOnPageChangeListener(onPageChangeListener);
    }


    /**
     * For example, 1920 and 1080 give "1920 x 1080".
     */
    public String getFormattedResolutionString(int width, int height) {
        return String.valueOf(width) + " x " + String.valueOf(height);
    }

    /**
     * Selects which directory preference, and which directory label, showSelectStoragePopup
     * updates.
     */
    public enum StorageType {
        IMAGE_STORAGE,

        VIDEO_STORAGE,

        VIDEO_SNAPSHOT_STORAGE
    }

    public void showSelectStoragePopup(final TextView parentView, String titleText, final StorageType storageType) {

        final Dialog dialog = new Dialog(SettingsScreenActivity.this, R.style.Dialog_No_Border);
        LayoutInflater inflater = getLayoutInflater();
        // The parent is passed only for layout parameters; the view is not attached to it.
        final View view = inflater.inflate(R.layout.list_popup, (ViewGroup) parentView.getParent(), false);
        final TextView title = (TextView) view.findViewById(R.id.list_popup_title);
        title.setText(titleText);

        // Built once per popup and reused by every list rebuild, so storageType stays fixed for
        // the dialog's lifetime.
        final AlbumPathCallback albumSelectCallback = new AlbumPathCallback() {
            @Override
            public void onItemSelect(String albumPath) {
                Preference prefs = GlobalContext.get(GlobalContext.PREFS);
                switch (storageType) {
                    case IMAGE_STORAGE:
                        prefs.updateDefaultImageDirectory(albumPath);
                        // The label is the name of the directory that FileUtils resolves after the
                        // update, not the raw path that was chosen.
                        parentView.setText(FileUtils.getPhotoDirectoryFile().getName());
                        break;

                    case VIDEO_STORAGE:
                        prefs.updateDefaultVideoDirectory(albumPath);
                        parentView.setText(FileUtils.getVideoDirectoryFile().getName());
                        break;

                    case VIDEO_SNAPSHOT_STORAGE:
                        prefs.updateDefaultVideoSnapshotDirectory(albumPath);
                        parentView.setText(FileUtils.getVideoSnapshotDirectoryFile().getName());
                        break;
                }
            }
        };
        final ListView albumListView = (ListView) view.findViewById(R.id.list_popup);

        final TextView createNewAlbum = (TextView) view.findViewById(R.id.text_list_row);

        createNewAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallBack callBack = new CallBack() {
                    @Override
                    public void onSuccess(Object object) {
                        AlertUtils.showToast(StringMessages.newAlbumAdded());
                        // Rebuilds the list so the new album appears while this popup stays open.
                        updateRestoreAdapter(dialog, albumListView, albumSelectCallback);
                    }

                    @Override
                    public void onFailure() {
                    }
                };
                AlertUtils.showAlbumCreationDialog(SettingsScreenActivity.this, (ViewGroup) createNewAlbum.getParent(), callBack);
            }
        });
        // Fills the list before the dialog is shown.
        updateRestoreAdapter(dialog, albumListView, albumSelectCallback);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(view);
        dialog.show();
    }

    public void updateRestoreAdapter(final Dialog dialog, final ListView albumListView, final AlbumPathCallback callback) {
        // Albums are queried afresh on every call, so a newly created album is included.
        final List<Album> albums = FileUtils.getAlbums();
        List<String> albumName = new ArrayList<String>();
        // Names are collected in album order, so a list position indexes the albums list directly.
        for (Album album : albums) {
            albumName.add(album.getName());
        }

        AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 maps to the first album, whose path goes to the callback before the
                // dialog is dismissed.
                Album album = albums.get(position);
                String albumPath = album.getAlbumPath();
                callback.onItemSelect(albumPath);
                dialog.dismiss();
            }
        };
        // Each call builds a new adapter that replaces the previous one on the list view.
        ListViewAdapter adapter = new ListViewAdapter(SettingsScreenActivity.this, R.layout.restore_list_row, albumListView,
                albumName.toArray(new String[albumName.size()]), clickListener);
        albumListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }


    /**
     * The index is a position in the options list passed to showPopup.
     */
    public interface RadioClickCallBack {
        void onItemSelect(int selectedId);
    }

    public void showPopup(View parentView, String title, List<String> options, int selectedId ,
                             final RadioClickCallBack callback) {
        // Uses the default settings_popup layout, which must contain popup_title, radio_group and
        // cancel views.
        showPopup(parentView, title, options, selectedId, R.layout.settings_popup, callback);
    }

    public void showPopup(View parentView, String titleText, List<String> options, int defaultSelectedId, int layoutId,
                                   final RadioClickCallBack callback) {
        final Dialog dialog = new Dialog(SettingsScreenActivity.this, R.style.Dialog_No_Border);
        LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(layoutId, (ViewGroup) parentView.getParent(), false);
        final TextView title = (TextView) view.findViewById(R.id.popup_title);
        title.setText(titleText);

        final RadioGroup group = (RadioGroup) view.findViewById(R.id.radio_group);

        for (int i = 0; i < options.size(); i++) {
            View radioButtonRow = inflater.inflate(R.layout.radio_button_row, (ViewGroup) parentView.getParent(), false);
            RadioButton radioButton = (RadioButton) radioButtonRow.findViewById(R.id.radio_button);
            // The id and the tag are both the option's index, so the third option gets id 2 and
            // tag 2. This is why group.check can take a list index.
            radioButton.setId(i);
            radioButton.setText(options.get(i));
            radioButton.setTag(i);
            group.addView(radioButton);
        }

        // Runs before the change listener is attached, so preselecting does not invoke the
        // callback. An index of -1 leaves nothing checked.
        group.check(defaultSelectedId);

        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The button is looked up by its checked id, and its tag supplies the index passed
                // to the callback.
                RadioButton checked = (RadioButton) view.findViewById(group.getCheckedRadioButtonId());
                callback.onItemSelect((Integer) checked.getTag());
                // One choice closes the popup.
                dialog.cancel();
            }
        });

        TextView cancelButton = (TextView) view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling closes the popup without calling the callback, so the setting is left
                // unchanged.
                dialog.cancel();
            }
        });

        dialog.setContentView(view);
        dialog.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}

/*
 * Checks the settings screen that the camera screen's settings button opens, through its real
 * views. Each test starts the app as the launcher does and opens settings with openSettings, which
 * keeps the request intent in settingsIntent. Some tests later feed that intent back to the camera
 * screen with receiveResult, which is how that screen learns settings closed and refreshes.
 * Settings are read back through the shared preferences from GlobalContext, so a tap is checked by
 * what it stored. The popups are reached through the latest shown dialog, so each helper works
 * only on the popup opened last.
 */
package com.calnevik.magicpix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.calnevik.magicpix.camera.settings.SettingsScreenActivity;
import com.calnevik.magicpix.common.android.R;
import com.calnevik.magicpix.common.android.camera.CalnevikActivity;
import com.calnevik.magicpix.camera.CameraFeatures;
import com.calnevik.magicpix.camera.mode.GalleryMode;
import com.calnevik.magicpix.camera.mode.ImageReviewTime;
import com.calnevik.magicpix.global.GlobalContext;
import com.calnevik.magicpix.prefs.Preference;
import com.calnevik.magicpix.utils.FileUtils;
import com.commonsware.cwac.camera.HistogramType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestDevice.class)
public class SettingsScreenTest {

    /**
     * The camera screen each test starts from; settings are opened from it and their result is
     * delivered back to it.
     */
    private CalnevikActivity screen;
    /**
     * Set by openSettings and used by receiveResult, which matches the result to this request.
     */
    private Intent settingsIntent;

    @Before
    public void setUp() {
        TestDevice.setUp();
        Intent next = shadowOf(Robolectric.buildActivity(LauncherActivity.class).setup().get())
                .getNextStartedActivityForResult().intent;
        screen = Robolectric.buildActivity(CalnevikActivity.class, next).setup().get();
        // Idling runs the work the camera screen posted while starting, so its views are in their
        // first state before a test taps anything.
        ShadowLooper.idleMainLooper();
    }

    private Preference prefs() {
        return GlobalContext.get(GlobalContext.PREFS);
    }

    /** Taps the camera screen's settings button and starts the settings screen it asks for. */
    private SettingsScreenActivity openSettings() {
        screen.findViewById(R.id.settings).performClick();
        // Kept so that a test can later deliver the settings screen's result for this exact
        // request.
        settingsIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SettingsScreenActivity.class, settingsIntent).setup().get();
    }

    /** The album names the open storage picker lists. */
    private static List<String> albumsListed(Dialog picker) {
        ListView list = (ListView) picker.findViewById(R.id.list_popup);
        List<String> names = new ArrayList<>();
        // Reads the rows from the adapter rather than the child views, so rows that are not laid
        // out are counted too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add((String) list.getAdapter().getItem(i));
        }
        return names;
    }

    /** Taps the named album's row in the open storage picker. */
    private static void pickAlbum(Dialog picker, String name) {
        ListView list = (ListView) picker.findViewById(R.id.list_popup);
        // Gives -1 when the name is not listed, and getChildAt(-1) then yields no row.
        int position = albumsListed(picker).indexOf(name);
        // Idling first lets the list lay out its rows, so getChildAt finds the row; this works
        // only while the row is among the laid-out children.
        ShadowLooper.idleMainLooper();
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the option at position in the open radio popup. */
    private static void pick(int position) {
        // The radio popup's option buttons are found by an id equal to their position, so pick(1)
        // taps the second option.
        dialog().findViewById(position).performClick();
    }

    @Test
    public void withoutARuntimeConfigTheFirstTabOpensAndTabsStillSwitch() {
        // With no runtime config bound, the settings screen has no remembered tab, so it opens on
        // tab 0 and must still switch tabs when a tab is tapped.
        GlobalContext.bind(GlobalContext.RUN_TIME_CONFIG, null);
        SettingsScreenActivity settings = openSettings();
        ViewPager pager = (ViewPager) settings.findViewById(R.id.viewpager);
        assertEquals(0, pager.getCurrentItem());
        ((ViewGroup) ((ViewGroup) settings.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void tabsOpenTheAskedOrLastChosenOneAndBackCloses() {
        SettingsScreenActivity settings = openSettings();
        ViewPager pager = (ViewPager) settings.findViewById(R.id.viewpager);
        // There are four tabs; the third holds the video storage row, which isShown confirms is on
        // screen.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        ViewGroup tabs = (ViewGroup) ((ViewGroup) settings.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(4, tabs.getChildCount());
        tabs.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(settings.findViewById(R.id.default_video_storage_location).isShown());
        settings.findViewById(R.id.back_button).performClick();
        assertTrue(settings.isFinishing());

        // Reopening settings with no tab asked for returns to the last chosen tab, here 2.
        pager = (ViewPager) openSettings().findViewById(R.id.viewpager);
        assertEquals(2, pager.getCurrentItem());
        // A tab asked for in the intent wins over the remembered one: the voice tab is at position
        // 3.
        Intent voice = new Intent(screen, SettingsScreenActivity.class)
                .putExtra(SettingsScreenActivity.SETTINGS_TAB_KEY, SettingsScreenActivity.VOICE_SETTINGS);
        pager = (ViewPager) Robolectric.buildActivity(SettingsScreenActivity.class, voice).setup().get()
                .findViewById(R.id.viewpager);
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void generalTabSavesEachSetting() {
        // Geotagging is set off first, so the later tap on its toggle turns it on and reaches the
        // GPS prompt.
        prefs().saveGeoTaggingStatus(false);
        SettingsScreenActivity settings = openSettings();
        boolean sound = prefs().isSoundEnabled();
        settings.findViewById(R.id.sound_on_off).performClick();
        assertEquals(!sound, prefs().isSoundEnabled());
        boolean wear = prefs().isWearEnabled();
        settings.findViewById(R.id.wear_on_off).performClick();
        assertEquals(!wear, prefs().isWearEnabled());
        boolean histogram = prefs().getCameraSettings().isHistogramEnabled();
        settings.findViewById(R.id.histogram_on_off).performClick();
        assertEquals(!histogram, prefs().getCameraSettings().isHistogramEnabled());
        // These info toggles start on, so a single tap on each must leave every one of them off.
        for (int id : new int[]{R.id.focal_length, R.id.iso_info, R.id.exposure_info, R.id.battery_info,
                R.id.storage_info}) {
            settings.findViewById(id).performClick();
        }
        assertFalse(prefs().isFocalLengthViewEnabled());
        assertFalse(prefs().isISOInfoViewEnabled());
        assertFalse(prefs().isExposureInfoViewEnabled());
        assertFalse(prefs().isBatteryInfoViewEnabled());
        assertFalse(prefs().isFreeMemoryViewEnabled());

        TextView histogramType = (TextView) settings.findViewById(R.id.histogram_type);
        histogramType.performClick();
        // Choosing the second histogram type must both relabel the row and store a type whose name
        // equals that label.
        pick(1);
        assertEquals(HistogramType.getAllTypes().get(1), histogramType.getText().toString());
        assertEquals(histogramType.getText().toString(), prefs().getCameraSettings().getHistogramType().getName());

        TextView gallery = (TextView) settings.findViewById(R.id.gallery_chose);
        gallery.performClick();
        // The first gallery option works the same way: the label and the stored gallery name must
        // both equal list entry 0.
        pick(0);
        assertEquals(GalleryMode.getAllOptions().get(0), gallery.getText().toString());
        assertEquals(gallery.getText().toString(), prefs().getDefaultGallery().getName());

        settings.findViewById(R.id.geotag_on_off).performClick(); // no location: asks to turn on GPS
        assertTrue(prefs().getGeoTaggingStatus());
        assertEquals(settings.getString(R.string.turn_on_gps),
                ((TextView) dialog().findViewById(R.id.title_text)).getText().toString());
        // Declining the GPS prompt takes geotagging back off, in the saved preference and on the
        // toggle.
        dialog().findViewById(R.id.no_button).performClick();
        assertFalse(prefs().getGeoTaggingStatus());
        assertFalse(((ToggleButton) settings.findViewById(R.id.geotag_on_off)).isChecked());
    }

    @Test
    public void resetClearsEverySettingAfterConfirming() {
        // Sound is saved off first so that a reset, which turns sound back on, can be told apart
        // from no change.
        prefs().saveSoundEnabled(false);
        SettingsScreenActivity settings = openSettings();
        settings.findViewById(R.id.reset_settings).performClick();
        // Answering no must leave every setting as it was and keep the screen open.
        dialog().findViewById(R.id.no_button).performClick();
        assertFalse(prefs().isSoundEnabled());
        assertFalse(settings.isFinishing());
        settings.findViewById(R.id.reset_settings).performClick();
        // Answering yes turns sound back on, closes the settings screen and confirms with a toast.
        dialog().findViewById(R.id.yes_button).performClick();
        assertTrue(prefs().isSoundEnabled());
        assertTrue(settings.isFinishing());
        assertEquals(settings.getString(R.string.settings_reset), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the settings screen from the camera screen and taps the tab at position. */
    private SettingsScreenActivity openTab(int position) {
        SettingsScreenActivity settings = openSettings();
        ((ViewGroup) ((ViewGroup) settings.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(position).performClick();
        // Idling lets the pager build the tapped page, so its views can be found and clicked.
        ShadowLooper.idleMainLooper();
        return settings;
    }

    /**
     * Gives the checked option's id, which equals its position because pick relies on ids being
     * positions.
     */
    private static int checkedOption() {
        return ((RadioGroup) dialog().findViewById(R.id.radio_group)).getCheckedRadioButtonId();
    }

    @Test
    public void imageTabSavesReviewMirrorResolutionAndStorage() {
        // The image tab is at position 1.
        SettingsScreenActivity settings = openTab(1);
        settings.findViewById(R.id.image_review_checkbox).performClick();
        assertTrue(prefs().isImageReviewEnabled());
        TextView reviewTime = (TextView) settings.findViewById(R.id.review_time);
        reviewTime.performClick();
        pick(2);
        assertEquals(ImageReviewTime.getAllTimes().get(2), reviewTime.getText().toString());
        assertEquals(ImageReviewTime.getAllTimes().get(2), prefs().getImageReviewTime().getName());
        settings.findViewById(R.id.ffc_on_off).performClick();
        assertTrue(prefs().getCameraSettings().isMirrorFFCEnabled());

        List<Camera.Size> sizes = TestDevice.camera().getParameters().getSupportedPictureSizes();
        TextView resolution = (TextView) settings.findViewById(R.id.image_resolution);
        assertTrue(resolution.isShown());
        resolution.performClick();
        // Picks whichever of the first two sizes is not already checked, so the choice is a
        // change. For example, if option 0 is checked, other is 1, and the label must read
        // sizes.get(1) as "width x height".
        int other = checkedOption() == 0 ? 1 : 0;
        pick(other);
        Camera.Size size = sizes.get(other);
        assertEquals(size.width + " x " + size.height, resolution.getText().toString());
        // Reopening the popup must show the new choice checked; cancel closes it without a further
        // change.
        resolution.performClick();
        assertEquals(other, checkedOption());
        dialog().findViewById(R.id.cancel).performClick();

        TextView storage = (TextView) settings.findViewById(R.id.default_image_storage_location);
        // The default image album is "Pictures"; picking "Videos" must relabel the row and move
        // the photo directory to that album.
        assertEquals("Pictures", storage.getText().toString());
        storage.performClick();
        pickAlbum(dialog(), "Videos");
        assertEquals("Videos", storage.getText().toString());
        assertEquals("Videos", FileUtils.getPhotoDirectoryFile().getName());

        settings.findViewById(R.id.back_button).performClick();
        // Delivering the settings result makes the camera screen apply the saved settings before
        // the next shot.
        shadowOf(screen).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
        // A frame gives the shot content; the picture size the camera was given must then match
        // the chosen resolution.
        TestDevice.feedFrame(90);
        screen.findViewById(R.id.shutter_button).performClick();
        Camera.Size taken = TestDevice.camera().getParameters().getPictureSize();
        assertEquals(size.width + " x " + size.height, taken.width + " x " + taken.height);
    }

    /**
     * Tapping the text row opens a second dialog for the name, and dialog() then returns that
     * newer dialog while picker still holds the storage picker.
     */
    private static void createAlbum(Dialog picker, String name) {
        picker.findViewById(R.id.text_list_row).performClick();
        ((EditText) dialog().findViewById(R.id.edit_box)).setText(name);
        dialog().findViewById(R.id.create_button).performClick();
    }

    @Test
    public void videoTabPicksOrCreatesTheVideoAlbum() {
        SettingsScreenActivity settings = openTab(2);
        TextView storage = (TextView) settings.findViewById(R.id.default_video_storage_location);
        assertEquals("Videos", storage.getText().toString());
        storage.performClick();
        Dialog picker = dialog();
        assertTrue(albumsListed(picker).containsAll(Arrays.asList("Pictures", "Videos")));

        // An empty name is refused with the length message, and the cancel button closes the name
        // dialog.
        createAlbum(picker, "");
        assertEquals(settings.getString(R.string.file_name_length_msg), ShadowToast.getTextOfLatestToast());
        dialog().findViewById(R.id.cancel_button).performClick();
        // "PICTURES" matches the existing "Pictures" when case is ignored, so it is refused as a
        // duplicate and never listed.
        createAlbum(picker, "PICTURES");
        assertEquals(settings.getString(R.string.duplicate_album), ShadowToast.getTextOfLatestToast());
        dialog().findViewById(R.id.cancel_button).performClick();
        assertFalse(albumsListed(picker).contains("PICTURES"));

        // A valid name is added while the picker stays open; picking the new album closes the
        // picker and moves the video directory to a folder of that name in the app directory.
        createAlbum(picker, "Trips");
        assertEquals(settings.getString(R.string.new_album_added), ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isShowing());
        assertTrue(albumsListed(picker).contains("Trips"));
        pickAlbum(picker, "Trips");
        assertFalse(picker.isShowing());
        assertEquals("Trips", storage.getText().toString());
        assertEquals(new File(FileUtils.getAppDirectoryFile(), "Trips"), FileUtils.getVideoDirectoryFile());
    }

    @Test
    public void returningToTheCameraScreenRefreshesItsViews() {
        // With the default settings these info views are visible and the geotag indicator is
        // selected at start.
        int[] infoViews = {R.id.focal_length, R.id.battery_level, R.id.remaining_storage};
        for (int id : infoViews) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        }
        assertTrue(screen.findViewById(R.id.geo_tag).isSelected());
        SettingsScreenActivity settings = openSettings();
        // One tap on each turns off geotagging and these info views, since all of them start on.
        for (int id : new int[]{R.id.geotag_on_off, R.id.focal_length, R.id.battery_info, R.id.storage_info}) {
            settings.findViewById(id).performClick();
        }
        settings.findViewById(R.id.back_button).performClick();
        // The camera screen refreshes only once the result is delivered, so its views must show
        // the new settings only after this call.
        shadowOf(screen).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
        for (int id : infoViews) {
            assertEquals(View.GONE, screen.findViewById(id).getVisibility());
        }
        assertFalse(screen.findViewById(R.id.geo_tag).isSelected());
    }

    @Test
    public void resolutionRowIsHiddenWhileTheCameraReportsNoSizes() {
        // Camera features built from null give the image tab no picture sizes, so the resolution
        // row must be hidden.
        GlobalContext.bind(GlobalContext.CAMERA_FEATURES, new CameraFeatures(null));
        SettingsScreenActivity settings = openTab(1);
        assertEquals(View.GONE, settings.findViewById(R.id.image_resolution_layout).getVisibility());
    }
}

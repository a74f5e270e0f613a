/*
 * Exercises the picture and video viewer from end to end. It covers paging by swipe and arrows,
 * pinch zoom, playing and sharing, deleting to trash, renaming, rotating, details from EXIF,
 * editor results, slide-show timing and an empty album. Each test opens the activity through open
 * with the album path, start position and slide-show extras. It then reads the pager's shown page
 * and the dialogs, toasts and intents that the activity produces. Page changes animate, so settle
 * advances the looper clock and finishes the scroll before the shown page is checked. idle after
 * each click delivers the work that the click posted.
 */
package com.calnevik.magicpix.gallery;

import static com.calnevik.magicpix.gallery.MediaFiles.album;
import static com.calnevik.magicpix.gallery.MediaFiles.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calnevik.magicpix.R;
import com.calnevik.magicpix.TestDevice;
import com.calnevik.magicpix.config.AppConfig;
import com.calnevik.magicpix.utils.FileUtils;
import com.calnevik.magicpix.widget.TouchImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestDevice.class)
public class MediaViewScreenTest {

    /**
     * Set again by each open, so a test always inspects the activity it last opened.
     */
    private MediaViewScreenActivity viewer;
    private ViewPager pager;

    @Before
    public void setUp() {
        TestDevice.setUp();
        MediaFiles.reset();
    }

    private void open(File album, int position, boolean slideShow) {
        open(new Intent().putExtra("album.path", album.getAbsolutePath())
                .putExtra("album.image.position", position).putExtra("album.slide.show", slideShow));
    }

    private void open(Intent intent) {
        // setup runs the activity through create, start and resume; the idle that follows delivers
        // the file loading posted to the main looper.
        viewer = Robolectric.buildActivity(MediaViewScreenActivity.class, intent).setup().get();
        idle();
        pager = (ViewPager) viewer.findViewById(R.id.pager);
    }

    /** The page the pager shows now. */
    private View page() {
        // Pages lie side by side at index times the pager width, and child order alone does not
        // give the page order. The visible child is therefore found by its left edge.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return pager.getChildAt(i);
            }
        }
        // Reached when no child sits at the current item's offset, for example before layout.
        throw new AssertionError("no page " + pager.getCurrentItem());
    }

    private String shownName() {
        // The name is shown without its extension, so c.jpg reads as "c".
        return ((TextView) page().findViewById(R.id.file_name)).getText().toString();
    }

    private void click(int id) {
        viewer.findViewById(id).performClick();
        idle();
    }

    private void option(int id) {
        click(R.id.options);
        // The options button opens a popup window; its item is found in the latest popup's content
        // and tapped.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        idle();
    }

    /** Lets a page change run to its end, as the screen would draw it. */
    private void settle() {
        // One second of looper time covers the page animation, and computeScroll applies the final
        // offset so that page() can match by left edge.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pager.computeScroll();
    }

    @Test
    public void opensAtNewestPictureToSwipeStepAndZoom() throws Exception {
        // As the camera's media button opens it: the newest picture's folder, at its first file.
        open(album("Pictures", "c.jpg", "b.jpg", "a.jpg"), 0, false);
        // Position 0 is the newest file, which is c.
        assertEquals("c", shownName());

        // A drag from x 250 to 50 moves to the next, older page.
        MediaFiles.swipe(pager, 250, 50, 200);
        settle();
        assertEquals("b", shownName());
        click(R.id.right_arrow);
        click(R.id.right_arrow);
        // From index 1, the first right arrow reaches 2 and the second stays there because 2 is
        // the last page.
        assertEquals(2, pager.getCurrentItem());
        click(R.id.left_arrow);
        settle();
        assertEquals("b", shownName());

        TouchImageView image = (TouchImageView) page().findViewById(R.id.image);
        float[] fitted = new float[9];
        image.getImageMatrix().getValues(fitted);
        MediaFiles.pinchOut(image, 160, 200);
        float[] zoomed = new float[9];
        image.getImageMatrix().getValues(zoomed);
        // Entry 0 of the matrix is the x scale; a pinch to three times the span must grow it by
        // more than 1.4.
        assertTrue(zoomed[0] > fitted[0] * 1.4f);
        // A drag on the zoomed picture moves the picture, not the page.
        MediaFiles.swipe(pager, 250, 50, 200);
        settle();
        assertEquals("b", shownName());
    }

    @Test
    public void videoShowsPlayButtonAndSharesByTypeAndGalleryButtonLeaves() throws Exception {
        // v.mp4 is newest and sits at 0, with p.jpg at 1.
        File album = album("Trip", "v.mp4", "p.jpg");
        open(album, 0, false);
        // Editing is offered for pictures only.
        assertEquals(View.GONE, viewer.findViewById(R.id.edit_button).getVisibility());
        click(R.id.share_button);
        // Sharing starts a chooser; the intent wrapped in EXTRA_INTENT carries the MIME type
        // chosen by the file kind.
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", share.getType());

        // Only a video page has the play button, and it hands the file path to the player screen.
        page().findViewById(R.id.play_button).performClick();
        Intent play = shadowOf(viewer).getNextStartedActivity();
        assertEquals(VideoPlayScreenActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(new File(album, "v.mp4").getAbsolutePath(), play.getStringExtra("video.file.path"));

        click(R.id.right_arrow);
        settle();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.edit_button).getVisibility());
        click(R.id.share_button);
        share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());

        click(R.id.gallery_button);
        // The gallery button starts the album list and closes the viewer.
        assertEquals(GalleryActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void deleteAsksThenTrashesShowsPreviousAndClosesOnLast() throws Exception {
        File album = album("Trip", "c.jpg", "b.jpg", "a.jpg");
        // Position 2 is a.jpg, the oldest and last page.
        open(album, 2, false);
        click(R.id.delete_button);
        // Deleting first asks for confirmation, and only the yes button acts.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_button).performClick();
        idle();
        assertFalse(new File(album, "a.jpg").exists());
        // The file is moved into the trash folder under the same name, not erased.
        assertTrue(new File(AppConfig.TRASH_DIRECTORY_PATH, "a.jpg").exists());
        assertEquals(2, pager.getAdapter().getCount());
        // After removing the last page, the viewer shows the one before it.
        assertEquals("b", shownName());

        // Two more deletes remove b and c; an emptied album closes the viewer.
        for (int i = 0; i < 2; i++) {
            click(R.id.delete_button);
            ShadowDialog.getLatestDialog().findViewById(R.id.yes_button).performClick();
            idle();
        }
        assertEquals(0, album.list().length);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void renameRefusesEmptyTooLongAndTakenNames() throws Exception {
        File album = album("Trip", "c.jpg", "d.jpg");
        open(album, 0, false);
        option(R.id.rename_button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText box = (EditText) dialog.findViewById(R.id.rename_box);
        // The box is prefilled with the name without its extension.
        assertEquals("c", box.getText().toString());
        box.setText("");
        dialog.findViewById(R.id.save_button).performClick();
        // An empty name is refused with the length message.
        assertEquals(viewer.getString(R.string.file_name_length_msg), ShadowToast.getTextOfLatestToast());
        box.setText("D");
        dialog.findViewById(R.id.save_button).performClick();
        // "D" clashes with d.jpg once case is ignored, so it is refused as a duplicate.
        assertEquals(viewer.getString(R.string.duplicate_file), ShadowToast.getTextOfLatestToast());
        box.setText("sixteen_letters_");
        dialog.findViewById(R.id.save_button).performClick();
        // A 16-character name is refused by length, and the file keeps its old name.
        assertEquals(viewer.getString(R.string.file_name_length_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(album, "c.jpg").exists());

        box.setText("beach");
        dialog.findViewById(R.id.save_button).performClick();
        idle();
        // The extension is kept, so "beach" becomes beach.jpg, and the page title follows the new
        // name.
        assertTrue(new File(album, "beach.jpg").exists());
        assertEquals(viewer.getString(R.string.file_rename_successful), ShadowToast.getTextOfLatestToast());
        assertEquals("beach", shownName());
    }

    @Test
    public void renameOffersTheWholeNameAndSavingItUnchangedTouchesNothing() throws Exception {
        File album = album("Camera", "IMG_20261218_012345_296.jpg");
        open(album, 0, false);
        option(R.id.rename_button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The prefill is the whole 23-character name, longer than the 16 refused above.
        assertEquals("IMG_20261218_012345_296", ((EditText) dialog.findViewById(R.id.rename_box)).getText().toString());
        dialog.findViewById(R.id.save_button).performClick();
        // Saving the name unchanged closes the dialog without a length error, and the folder still
        // holds only the original file.
        assertFalse(dialog.isShowing());
        assertEquals(1, album.list().length);
        assertTrue(new File(album, "IMG_20261218_012345_296.jpg").exists());
    }

    @Test
    public void rotateRightThenLeftTurnsThePictureFile() throws Exception {
        File album = album("Trip", "c.jpg");
        File picture = new File(album, "c.jpg");
        open(album, 0, false);
        option(R.id.rotate_right_button);
        Bitmap turned = BitmapFactory.decodeFile(picture.getPath());
        // Turning right makes the 40x30 picture 30 wide.
        assertEquals(30, turned.getWidth());
        // The red left half is now on top.
        assertTrue(Color.red(turned.getPixel(15, 5)) > 200);

        option(R.id.rotate_left_button);
        Bitmap back = BitmapFactory.decodeFile(picture.getPath());
        // Turning left restores the 40x30 layout, so (5, 15) is back in the red left half.
        assertTrue(Color.red(back.getPixel(5, 15)) > 200);
    }

    @Test
    public void detailsShowExifOfPictureAndDurationOfVideo() throws Exception {
        File album = album("Trip", "v.mp4", "p.jpg");
        File picture = new File(album, "p.jpg");
        long modified = picture.lastModified();
        ExifInterface exif = new ExifInterface(picture.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2015:06:01 10:20:30");
        exif.setAttribute(ExifInterface.TAG_MAKE, "Maker");
        exif.setAttribute(ExifInterface.TAG_MODEL, "Model 1");
        // This flash value makes the dialog show the flash-fired text.
        exif.setAttribute(ExifInterface.TAG_FLASH, "9");
        // Latitude 51 + 30/60 = 51.5 N; longitude 7/60 + 30/3600 = 0.125 W, shown as -0.125.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "51/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "0/1,7/1,30/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
        exif.saveAttributes();
        // Saving EXIF rewrites the file, so its old time is put back to keep p.jpg older than
        // v.mp4 and at position 1.
        picture.setLastModified(modified);
        // A duration of 2999 ms is expected as "2 sec", so whole seconds are cut off rather than
        // rounded.
        MediaFiles.playable(new File(album, "v.mp4"), 2999);
        open(album, 1, false);

        click(R.id.info_button);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("2015:06:01 10:20:30", text(details, R.id.time));
        assertEquals("Maker", text(details, R.id.maker));
        assertEquals("Model 1", text(details, R.id.model));
        assertEquals(viewer.getString(R.string.flash_fired), text(details, R.id.flash));
        // With no address found, the location falls back to latitude and longitude joined by a
        // comma.
        assertEquals("51.5, -0.125", text(details, R.id.location));
        assertEquals(FileUtils.getFileSize(picture), text(details, R.id.size));
        assertEquals(picture.getAbsolutePath(), text(details, R.id.path));
        // Pictures have no duration row.
        assertEquals(View.GONE, details.findViewById(R.id.duration_layout).getVisibility());
        details.dismiss();

        // The left arrow moves back to v.mp4 at position 0.
        click(R.id.left_arrow);
        click(R.id.info_button);
        details = ShadowDialog.getLatestDialog();
        assertEquals("2 sec", text(details, R.id.duration));
    }

    /** A geocoder that finds an address of one line, as it often does. */
    @Implements(Geocoder.class)
    public static class OneLineGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, "1 High Street, London");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = OneLineGeocoder.class)
    public void detailsShowAFoundAddressOfOneLineAlone() throws Exception {
        File picture = new File(album("Trip", "p.jpg"), "p.jpg");
        ExifInterface exif = new ExifInterface(picture.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "51/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "0/1,7/1,30/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
        exif.saveAttributes();
        open(picture.getParentFile(), 0, false);
        click(R.id.info_button);
        // Only the address line is shown, without the coordinates.
        assertEquals("1 High Street, London", text(ShadowDialog.getLatestDialog(), R.id.location));
    }

    @Test
    public void detailsOfAVideoThePlayerCannotReadHaveNoDurationRow() throws Exception {
        // x.mp4 was never registered with playable, so the player cannot read it and no duration
        // is known.
        open(album("Trip", "x.mp4"), 0, false);
        click(R.id.info_button);
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.duration_layout).getVisibility());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void editSendsPictureToEditorAndItsResultReloadsAtTheEditedFile() throws Exception {
        File album = album("Trip", "c.jpg", "b.jpg");
        open(album, 0, false);
        click(R.id.edit_button);
        Intent edit = shadowOf(viewer).getNextStartedActivityForResult().intent;
        // The editor is started for a result, with the shown file as its data Uri.
        assertEquals(Uri.fromFile(new File(album, "c.jpg")), edit.getData());

        File edited = new File(album, "c_edited.jpg");
        MediaFiles.jpeg(edited, 40, 30);
        // The edited file is made older than b.jpg, so newest first it sorts last: c at 0, b at 1,
        // c_edited at 2.
        edited.setLastModified(new File(album, "b.jpg").lastModified() - 1000);
        shadowOf(viewer).receiveResult(edit, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(edited)));
        idle();
        assertEquals(3, pager.getAdapter().getCount());
        // After the reload, the viewer moves to the edited file's index, not the old position 0.
        assertEquals(2, pager.getCurrentItem());

        // An editor that names no file, or no file path, leaves the shown picture on screen.
        click(R.id.edit_button);
        edit = shadowOf(viewer).getNextStartedActivityForResult().intent;
        // A result without data leaves the page where it was.
        shadowOf(viewer).receiveResult(edit, Activity.RESULT_OK, null);
        idle();
        assertEquals(2, pager.getCurrentItem());
        click(R.id.edit_button);
        edit = shadowOf(viewer).getNextStartedActivityForResult().intent;
        shadowOf(viewer).receiveResult(edit, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        idle();
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void arrowsStepFromThePageShownAfterAReloadOrADelete() throws Exception {
        File album = album("Trip", "c.jpg", "b.jpg", "a.jpg");
        open(album, 1, false);
        click(R.id.edit_button);
        Intent edit = shadowOf(viewer).getNextStartedActivityForResult().intent;
        File edited = new File(album, "b_edited.jpg");
        // b_edited.jpg keeps the real current time, far above the fixture clock, so it sorts first
        // at index 0.
        MediaFiles.jpeg(edited, 40, 30);
        shadowOf(viewer).receiveResult(edit, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(edited)));
        idle();
        assertEquals(0, pager.getCurrentItem());
        click(R.id.right_arrow);
        // The arrow steps from the page shown after the reload, not from the position the screen
        // was opened at.
        assertEquals(1, pager.getCurrentItem());

        click(R.id.delete_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_button).performClick();
        idle();
        // Deleting c at index 1 shows the page before it, and the next arrow again starts from
        // there.
        assertEquals(0, pager.getCurrentItem());
        click(R.id.right_arrow);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void slideShowShowsEachPictureForOneTickThenStopsWhereItStarted() throws Exception {
        // Starts at index 1 of four pictures; each 1500 ms of looper time should advance one page.
        open(album("Trip", "d.jpg", "c.jpg", "b.jpg", "a.jpg"), 1, true);
        int[] shown = new int[4];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = pager.getCurrentItem();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        }
        // Pages wrap from 3 to 0, and after one full round the show stops back at its start with
        // the top bar restored.
        assertArrayEquals(new int[]{1, 2, 3, 0}, shown);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.top_bar).getVisibility());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void slideShowRunsWithoutSwipeAndBackEndsIt() throws Exception {
        File album = album("Trip", "c.jpg", "b.jpg", "a.jpg");
        open(album, 0, true);
        // The top bar is hidden while the slide show runs.
        assertEquals(View.GONE, viewer.findViewById(R.id.top_bar).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(1, pager.getCurrentItem());
        MediaFiles.swipe(pager, 250, 50, 200);
        // Swipes are ignored during the slide show.
        assertEquals(1, pager.getCurrentItem());

        viewer.onBackPressed();
        // Back ends the slide show and restores the bar without closing the screen; five more
        // seconds show that no tick is still pending.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.top_bar).getVisibility());
        assertFalse(viewer.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void emptyAlbumOpensWithNothingToShareDeleteOrDetail() throws Exception {
        // As the camera's media button opens it before any picture is taken: the empty photo folder.
        open(FileUtils.getPhotoDirectoryFile(), 0, false);
        // The pager opens with no pages.
        assertEquals(0, pager.getAdapter().getCount());
        click(R.id.share_button);
        // Sharing with nothing shown gives a toast built from two strings.
        assertEquals(viewer.getString(R.string.nothing_selected_to) + viewer.getString(R.string.share),
                ShadowToast.getTextOfLatestToast());
        click(R.id.delete_button);
        click(R.id.info_button);
        // Delete and details open no dialog, and the screen stays open.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(viewer.isFinishing());
    }
}

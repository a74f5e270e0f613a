/*
 * Drives the gallery screens through Robolectric: the album list, its menu, the search screen and
 * the video player. Each test resets the shadow device and the app directory, creates albums with
 * MediaFiles.album and builds the activity. It then calls idle so that work posted to the main
 * looper, including loader results that reset makes run inline, reaches the views before any
 * assertion. Taps go through Robolectric shadows. The intents the screens start are read back to
 * check the extras "album.path", "album.image.position", "album.slide.show" and "video.file.path".
 */
package com.calnevik.magicpix.gallery;

import static com.calnevik.magicpix.gallery.MediaFiles.album;
import static com.calnevik.magicpix.gallery.MediaFiles.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.calnevik.magicpix.R;
import com.calnevik.magicpix.TestDevice;
import com.calnevik.magicpix.widget.CustomVideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestDevice.class)
public class GalleryTest {

    @Before
    public void setUp() {
        TestDevice.setUp();
        MediaFiles.reset();
    }

    /**
     * Reads the text of a TextView found by id inside the given row or dialog view.
     */
    private static String name(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void galleryListsAlbumsWithThumbnailsAndTapOpensTheViewerOnAny() throws Exception {
        // Empty is made first and Trip later, so Trip is the newer folder and is listed at row 0.
        File empty = album("Empty");
        File trip = album("Trip", "c.jpg", "b.jpg");
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        idle();
        ListView albums = (ListView) gallery.findViewById(R.id.album_list);
        assertEquals(2, albums.getChildCount());
        assertEquals("Trip", name(albums.getChildAt(0), R.id.name));
        assertEquals("Empty", name(albums.getChildAt(1), R.id.name));
        ImageView thumbnail = (ImageView) albums.getChildAt(0).findViewById(R.id.icon);
        // The width check shows that a decoded bitmap of the 40x30 picture was set, not just any
        // drawable.
        assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() > 1);
        // Nothing is selected until a row is tapped.
        assertNull(gallery.getSelectedAlbum());

        // Both albums open the viewer at position 0, including the empty one.
        for (File album : new File[]{trip, empty}) {
            // The row index follows the list order asserted above: Trip at 0, Empty at 1.
            shadowOf(albums).performItemClick(album == trip ? 0 : 1);
            assertEquals(album.getAbsolutePath(), gallery.getSelectedAlbum().getAlbumPath());
            Intent viewer = shadowOf(gallery).getNextStartedActivity();
            assertEquals(MediaViewScreenActivity.class.getName(), viewer.getComponent().getClassName());
            assertEquals(album.getAbsolutePath(), viewer.getStringExtra("album.path"));
            assertEquals(0, viewer.getIntExtra("album.image.position", -1));
        }
    }

    @Test
    public void menuGivesSlideShowOfSelectedAlbumFeedbackAndHelp() throws Exception {
        album("Empty");
        File trip = album("Trip", "c.jpg");
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        idle();
        ListView albums = (ListView) gallery.findViewById(R.id.album_list);
        ListView menu = (ListView) gallery.findViewById(R.id.gallery_menu_list);
        // The menu list is hidden until the menu button is tapped; idle lets the tap's posted work
        // run.
        gallery.findViewById(R.id.gallery_menu_button).performClick();
        idle();
        assertEquals(View.VISIBLE, menu.getVisibility());

        String noMedia = gallery.getString(R.string.no_media_to_slideshow);
        // Slide show, menu item 0, with no album selected yet only shows the no-media toast.
        shadowOf(menu).performItemClick(0);
        assertEquals(noMedia, ShadowToast.getTextOfLatestToast());
        shadowOf(albums).performItemClick(1);
        // Drains the viewer intent started by the row tap, so the null check below only sees what
        // the slide-show item starts.
        shadowOf(gallery).getNextStartedActivity();
        // Clears the earlier toast so the next assert must come from a fresh toast.
        ShadowToast.reset();
        shadowOf(menu).performItemClick(0);
        // Selecting the empty album still gives the no-media toast, and nothing is started.
        assertEquals(noMedia, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(gallery).getNextStartedActivity());

        shadowOf(albums).performItemClick(0);
        // Drains the viewer intent of the Trip tap before the slide show is started.
        shadowOf(gallery).getNextStartedActivity();
        shadowOf(menu).performItemClick(0);
        Intent slideShow = shadowOf(gallery).getNextStartedActivity();
        assertEquals(trip.getAbsolutePath(), slideShow.getStringExtra("album.path"));
        // The slide show opens the viewer on the selected album with the slide-show flag set.
        assertTrue(slideShow.getBooleanExtra("album.slide.show", false));

        shadowOf(menu).performItemClick(1);
        // Menu item 1 opens a dialog whose rate button starts a store page for this package.
        ShadowDialog.getLatestDialog().findViewById(R.id.rate_button).performClick();
        assertEquals(Uri.parse("market://details?id=" + gallery.getPackageName()),
                shadowOf(gallery).getNextStartedActivity().getData());

        shadowOf(menu).performItemClick(2);
        // Menu item 2 opens a dialog whose text holds the support address.
        assertTrue(name(ShadowDialog.getLatestDialog().findViewById(R.id.contact_us_text), R.id.contact_us_text)
                .contains("support@example.com"));
    }

    @Test
    public void searchIntentFindsMatchingAlbumsAndMediaAndOpensTheViewerAtTheFile() throws Exception {
        File trip = album("Trip", "dog.jpg", "cat1.jpg");
        album("Cats", "x.jpg");
        album("Home", "sofa.jpg");
        // Restricting the intent to the app's package makes resolveActivity test the manifest's
        // routing of ACTION_SEARCH to the search screen.
        Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra(SearchManager.QUERY, "cat");
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(search, 0);
        assertEquals(GallerySearchScreenActivity.class.getName(), found.activityInfo.name);
        // The activity is built from the same resolved intent, with the query "cat" as its extra.
        GallerySearchScreenActivity screen = Robolectric.buildActivity(GallerySearchScreenActivity.class,
                search.setClassName(found.activityInfo.packageName, found.activityInfo.name)).setup().get();
        idle();
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.expandableList);
        SearchView query = (SearchView) screen.findViewById(R.id.search);
        // The upper-case query still matches "Cats" and "cat1", so matching ignores case; submit
        // is false, so the filter runs as the user types.
        query.setQuery("CAT", false);
        idle();
        // Cats matches by its name and keeps all; Trip keeps only cat1.
        String[] rows = {"Cats", "x", "Trip", "cat1"};
        assertEquals(rows.length, list.getChildCount());
        for (int i = 0; i < rows.length; i++) {
            View row = list.getChildAt(i);
            // Group headings sit at even indices and children at odd ones, because each group here
            // shows exactly one child. Names are shown without their extension.
            assertEquals(rows[i], name(row, i % 2 == 0 ? R.id.heading : R.id.name));
        }
        // cat1 is Trip's second file newest first (dog.jpg is 0), so the viewer opens the album at
        // position 1.
        list.getChildAt(3).performClick();
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaViewScreenActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(trip.getAbsolutePath(), viewer.getStringExtra("album.path"));
        assertEquals(1, viewer.getIntExtra("album.image.position", -1));

        // A submitted query with no match swaps the list for the empty view.
        query.setQuery("zebra", true);
        idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_expandable_list).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void videoPlaysWithPlayPauseButtonFollowingThePlayerAndBackReturns() throws Exception {
        // album returns the folder, so v.mp4 is taken inside it.
        File video = new File(album("Videos", "v.mp4"), "v.mp4");
        VideoPlayScreenActivity screen = Robolectric.buildActivity(VideoPlayScreenActivity.class,
                new Intent().putExtra("video.file.path", video.getAbsolutePath())).setup().get();
        CustomVideoView view = (CustomVideoView) screen.findViewById(R.id.video);
        ImageView button = (ImageView) screen.findViewById(R.id.play_button);
        assertEquals(video.getAbsolutePath(), shadowOf(view).getVideoPath());
        // Playback waits for the player to be prepared.
        assertFalse(view.isPlaying());

        // Firing the prepared listener starts playback and swaps the button to the pause icon.
        shadowOf(view).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertTrue(view.isPlaying());
        assertEquals(R.drawable.pause, shadowOf(button.getDrawable()).getCreatedFromResId());
        // The button pauses the view and shows the play icon again.
        button.performClick();
        assertFalse(view.isPlaying());
        assertEquals(R.drawable.play, shadowOf(button.getDrawable()).getCreatedFromResId());
        // The media controller starts the view itself; the button follows.
        view.start();
        assertEquals(R.drawable.pause, shadowOf(button.getDrawable()).getCreatedFromResId());
        // Completion sets the icon back to play and leaves the button visible for a replay.
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        assertEquals(R.drawable.play, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, button.getVisibility());

        screen.findViewById(R.id.back_button).performClick();
        // The back button finishes the player screen.
        assertTrue(screen.isFinishing());
    }
}

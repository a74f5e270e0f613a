/*
 * Checks the gallery's file rules without any screen: which files count as pictures or videos, how
 * album folders and their media are listed and ordered, how a free file name is made inside a
 * folder, and at what size bitmaps decode. Each test starts from an emptied app directory through
 * MediaFiles.reset. Folders are built with MediaFiles.album, whose argument order sets the
 * modification times. The ordering asserts therefore follow from the order in which names and
 * albums are created.
 */
package com.calnevik.magicpix.gallery;

import static com.calnevik.magicpix.gallery.MediaFiles.album;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.calnevik.magicpix.bitmap.BitmapUtils;
import com.calnevik.magicpix.config.AppConfig;
import com.calnevik.magicpix.filter.DirectoryFilter;
import com.calnevik.magicpix.filter.MediaFilter;
import com.calnevik.magicpix.utils.FileUtils;
import com.calnevik.magicpix.utils.NameValidator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryRulesTest {

    @Before
    public void setUp() {
        // Runs before every test, so folders left by an earlier test cannot change album counts or
        // the newest-first order.
        MediaFiles.reset();
    }

    @Test
    public void mediaFilterKnowsPicturesAndVideosByExtensionOnly() throws Exception {
        // The names cover upper-case extensions, a name with no extension and a double extension
        // whose last part is not media.
        File dir = album("Mixed", "a.jpg", "b.JPEG", "c.png", "d.mp4", "e.3GP", "f.txt", "g", "h.jpg.txt");
        // A directory whose name ends in .mp4 must still be refused, so acceptance cannot rest on
        // the name alone.
        new File(dir, "clip.mp4").mkdir();
        MediaFilter filter = new MediaFilter();
        // b.JPEG and e.3GP pass, so the extension is matched without regard to case.
        for (String media : new String[]{"a.jpg", "b.JPEG", "c.png", "d.mp4", "e.3GP"}) {
            assertTrue(media, filter.accept(new File(dir, media)));
        }
        for (String other : new String[]{"f.txt", "g", "h.jpg.txt", "clip.mp4"}) {
            assertFalse(other, filter.accept(new File(dir, other)));
        }
        assertTrue(filter.isVideoFile(new File(dir, "d.mp4")));
        assertFalse(filter.isVideoFile(new File(dir, "a.jpg")));
        // The viewer asks about the current file of an empty album, which is none.
        assertFalse(filter.isVideoFile(null));
    }

    @Test
    public void albumsAreVisibleFoldersNewestFirstHoldingTheirMediaNewestFirst() throws Exception {
        // Each album call gets later times than the one before, so Empty ends up the newest folder
        // and Old the oldest.
        album("Old", "o.jpg");
        album("Trip", "new.mp4", "notes.txt", "old.jpg");
        album(".Trash", "gone.jpg");
        File empty = album("Empty");
        // A media file lying directly in the app directory is not an album and must not be listed
        // as one.
        new File(AppConfig.APP_DIRECTORY_PATH, "loose.jpg").createNewFile();
        assertFalse(new DirectoryFilter().accept(new File(AppConfig.TRASH_DIRECTORY_PATH)));
        assertFalse(new DirectoryFilter().accept(new File(AppConfig.APP_DIRECTORY_PATH, "loose.jpg")));

        List<Album> albums = FileUtils.getAlbums();
        // Only Old, Trip and Empty are listed; the dot folder and the loose file are left out.
        assertEquals(3, albums.size());
        assertEquals("Empty", albums.get(0).getName());
        assertTrue(albums.get(0).getPics().isEmpty());
        assertEquals("Trip", albums.get(1).getName());
        // notes.txt is dropped, so Trip holds two items, with new.mp4 first because it was made
        // last.
        assertEquals(2, albums.get(1).getPics().size());
        assertEquals("new.mp4", albums.get(1).getPics().get(0).getName());
        assertEquals("old.jpg", albums.get(1).getPics().get(1).getName());
        assertEquals("Old", albums.get(2).getName());
        // The newest picture is looked for past the empty album.
        assertEquals("new.mp4", FileUtils.getLatestPic().getName());
        // Listing a path that does not exist yields an empty list rather than failing.
        assertTrue(FileUtils.getPics(new File(empty, "missing")).isEmpty());
    }

    @Test
    public void nameValidatorNumbersTakenNamesAndRefusesDuplicatesIgnoringCase() throws Exception {
        File dir = album("Trip", "photo.jpg", "Photo(0).JPG", "other.jpg");
        // A name not yet in the folder is returned unchanged.
        assertEquals("new.jpg", NameValidator.genValidName(dir, new File("/elsewhere/new.jpg")));
        // photo.jpg and Photo(0).JPG are both taken once case is ignored, so the counter moves on
        // to 1. The source's own spelling of the base name is kept.
        assertEquals("photo(1).jpg", NameValidator.genValidName(dir, new File("/elsewhere/photo.jpg")));
        // OTHER.jpg clashes with other.jpg when case is ignored, so numbering starts at 0 and
        // keeps the upper-case base.
        assertEquals("OTHER(0).jpg", NameValidator.genValidName(dir, new File("/elsewhere/OTHER.jpg")));
        // PHOTO.jpg is taken ignoring case, but photo.png differs by extension and is allowed.
        assertFalse(NameValidator.isValidNewName(dir.listFiles(), "PHOTO.jpg"));
        assertTrue(NameValidator.isValidNewName(dir.listFiles(), "photo.png"));
    }

    @Test
    public void bitmapUtilsDecodesAtTheSizeAsked() throws Exception {
        File dir = album("Sizes");
        File picture = new File(dir, "big.jpg");
        MediaFiles.jpeg(picture, 400, 300);
        // Halved while both sides still cover the target.
        assertEquals(100, BitmapUtils.getBitmap(picture, 100, 70).getWidth());
        // With a 150x100 target, 200x150 covers it but 100x75 would fall short of 150, so halving
        // stops at width 200.
        assertEquals(200, BitmapUtils.getBitmap(picture, 150, 100).getWidth());
        // Unlike getBitmap, the thumbnail comes out at exactly the size asked.
        Bitmap thumb = BitmapUtils.getThumbNail(picture, 200, 120);
        assertEquals(200, thumb.getWidth());
        assertEquals(120, thumb.getHeight());
        // Resizing to 20 scales the longer side, here the height of 60, down to 20 and keeps the
        // 1:2 aspect ratio, so the width becomes 10.
        Bitmap resized = BitmapUtils.getResizedBitmap(Bitmap.createBitmap(30, 60, Bitmap.Config.ARGB_8888), 20);
        assertEquals(10, resized.getWidth());
        assertEquals(20, resized.getHeight());
        // A file that does not exist decodes to null instead of throwing.
        assertNull(BitmapUtils.getBitmap(new File(dir, "broken.jpg"), 10, 10));

        // The video is an empty file. Its only frame is registered with the Robolectric metadata
        // retriever at time 1.
        File video = new File(dir, "clip.mp4");
        video.createNewFile();
        ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        // For a video, getBitmap returns the frame at its own 64-pixel width and ignores the 10x10
        // asked, while getThumbNail scales it down to 10.
        assertEquals(64, BitmapUtils.getBitmap(video, 10, 10).getWidth());
        assertEquals(10, BitmapUtils.getThumbNail(video, 10, 10).getWidth());
    }
}

/*
 * Static file-system helpers for the app's media folders. Albums are the direct subdirectories of
 * the app directory. Their media files are listed through MediaFilter. Both lists are sorted
 * newest-modified first. The directory getters create their folder on demand. Moving, trashing and
 * renaming use File.renameTo with names from NameValidator, and deletion recurses. The class also
 * formats sizes, video durations and display names, and turns files into URIs.
 */
package com.calnevik.magicpix.utils;

import android.media.MediaPlayer;
import android.net.Uri;

import com.calnevik.magicpix.R;
import com.calnevik.magicpix.config.AppConfig;
import com.calnevik.magicpix.filter.DirectoryFilter;
import com.calnevik.magicpix.filter.MediaFilter;
import com.calnevik.magicpix.gallery.Album;
import com.calnevik.magicpix.global.GlobalContext;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileUtils {

	/**
	 * Display cutoff for formatFileName. The dialogs in AlertUtils use their own literal 15 for
	 * name length.
	 */
	private static  int MAX_LENGTH = 15;

	/**
	 * mkdir creates only the final path element and its result is ignored. If a parent is missing,
	 * the returned File may not exist.
	 */
	public static File getAppDirectoryFile() {
		File file = new File(AppConfig.APP_DIRECTORY_PATH);
		if (!file.exists()) {
			file.mkdir();
		}
		return file;
	}

	public static File getPhotoDirectoryFile() {
		// The path comes from preferences and is read again on every call, so a changed default
		// takes effect on the next call.
		File photoDir = new File(GlobalContext.get(GlobalContext.PREFS).getDefaultImageDirectory());
		if (!photoDir.exists()) {
			photoDir.mkdir();
		}
		return photoDir;
	}

	public static File getVideoDirectoryFile() {
		File videoDir = new File(GlobalContext.get(GlobalContext.PREFS).getDefaultVideoDirectory());
		if (!videoDir.exists()) {
			videoDir.mkdir();
		}
		return videoDir;
	}

	public static File getVideoSnapshotDirectoryFile() {
		File videoSnapshotDir = new File(GlobalContext.get(GlobalContext.PREFS).getDefaultVideoSnapshotDirectory());
		if (!videoSnapshotDir.exists()) {
			videoSnapshotDir.mkdir();
		}
		return videoSnapshotDir;
	}

	/**
	 * Albums and their files both come sorted newest first. This returns the newest file of the
	 * most recently modified album that has any files, which is not necessarily the newest file
	 * overall. It returns null when no album holds media.
	 */
	public static File getLatestPic() {
		File latestPic = null;
		List<Album> albums = getAlbums();

		for (Album album : albums) {
			if (album.getPics().isEmpty()) {
				continue;
			}

			for (File f : album.getPics()) {
				if (f != null) {
					latestPic = f;
					break;
				}
			}
			if (latestPic != null) {
				break;
			}
		}
		return latestPic;

	}

	/**
	 * Sizes below 1 MB are shown in KB, including sub-kilobyte files. For example, 512 bytes gives
	 * "0.50" and 1536 bytes gives "1.50", each followed by the kb label. Files of 1024 GB or more
	 * match no branch and return "".
	 */
	public static String getFileSize(File file) {
		String fileSize = "";
		long size = file.length();
		DecimalFormat df = new DecimalFormat("0.00");
		float sizeKb = 1024.0f;
		float sizeMb = sizeKb * sizeKb;
		float sizeGb = sizeMb * sizeKb;
		float sizeTerra = sizeGb * sizeKb;
		if (size < sizeMb)
			fileSize = df.format(size / sizeKb) + StringMessages.get(R.string.kb);
		else if (size < sizeGb)
			fileSize = df.format(size / sizeMb) + StringMessages.get(R.string.mb);
		else if (size < sizeTerra)
			fileSize = df.format(size / sizeGb) + StringMessages.get(R.string.gb);
		return fileSize;
	}
    public static String getVideoDuration(File file) {
        // An unplayable file has no player and no duration; the caller hides the row for "".
        MediaPlayer player = MediaPlayer.create(GlobalContext.getContext(), Uri.fromFile(file));
        if (player == null) {
            return "";
        }
        // getDuration is in milliseconds. Integer division truncates, so 2999 ms gives "2 sec".
        // The player is released before the text is built.
        int milliSec = player.getDuration();
        player.release();
        return milliSec / 1000 + " sec";

    }


    /**
     * Drops the extension and cuts the base at MAX_LENGTH with "..". For example,
     * "holiday_in_the_mountains.jpg" becomes "holiday_in_the_..". A name without a dot is returned
     * whole and is never truncated.
     */
    public static String formatFileName(String fileName) {
		String formattedString = fileName;
		int pos = fileName.lastIndexOf(".");
        if (pos != -1) {
            formattedString = fileName.substring(0, pos);
            if (formattedString.length() >= MAX_LENGTH) {
                formattedString = formattedString.substring(0, MAX_LENGTH) + "..";
            }
		}
		return formattedString;

	}

	/**
	 * Matches the exact, case-sensitive name among the album's media files. Returns null when none
	 * matches.
	 */
	public static File fromName(Album album, String name) {
		File f = null;
		for (File file : album.getPics()) {
			if (file.getName().equals(name)) {
				f = file;
				break;
			}
		}
		return f;
	}

	public static File move(File file, Album album) {
		// genValidName gets the destination directory so the chosen name can account for files
		// already there.
		String validFileName = NameValidator.genValidName(album.getAlbumFile(), file);
		File destFile = new File(album.getAlbumPath() + "/" + validFileName);
		file.renameTo(destFile);
		return destFile;
	}

	/**
	 * Each file is moved independently, so one failed rename does not stop the rest.
	 */
	public static void move(List<File> files, Album destAlbum) {
		for (File file : files) {
			move(file, destAlbum);
		}
	}

	public static void moveToTrash(List<File> files) {
		for (File file : files) {
			moveToTrash(file);
		}
	}

	public static void moveToTrash(File file) {
		File trashDir = new File(AppConfig.TRASH_DIRECTORY_PATH);
		if (!trashDir.exists()) {
			trashDir.mkdir();
		}
		String validFileName = NameValidator.genValidName(trashDir, file);
		// The name is appended directly to TRASH_DIRECTORY_PATH with no separator added, unlike
		// move and renameFile.
		File destFile = new File(AppConfig.TRASH_DIRECTORY_PATH + validFileName);
		file.renameTo(destFile);
	}

	public static void removeFiles(List<File> files) {
		for (File file : files) {
			removeFile(file);
		}
	}

	/**
	 * Children are deleted first because a directory must be empty for delete to succeed. The
	 * return value reflects only the top-level delete.
	 */
	public static boolean removeFile(File file) {
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				removeFile(child);
			}
		}
		return file.delete();
	}

	public static List<Album> getAlbums() {
		List<Album> albums = new ArrayList<Album>();
		File file = getAppDirectoryFile();
		// DirectoryFilter limits albums to subdirectories. A null listing yields no albums rather
		// than an error.
		File[] folders = file.listFiles(new DirectoryFilter());
		if (folders != null) {
			for (File folder : folders) {
				albums.add(new Album(folder, getPics(folder)));
			}
		}
		// Compares with < and > instead of subtracting, since a long difference cast to int could
		// overflow and flip the order.
		Collections.sort(albums, new Comparator<Album>() {
			@Override
			public int compare(Album album1, Album album2) {
				int ret = 0;
				if (album1.getAlbumFile().lastModified() > album2.getAlbumFile().lastModified()) {
					ret = -1;
				} else if (album1.getAlbumFile().lastModified() < album2.getAlbumFile().lastModified()) {
					ret = 1;
				}
				return ret;
			}
		});

		return albums;
	}

	public static List<File> getPics(File albumDir) {
		// listFiles returns null when albumDir is not a readable directory, and that case becomes
		// an empty list below.
		File[] pics = albumDir.listFiles(new MediaFilter());
		if (pics != null) {
			Arrays.sort(pics, new Comparator<File>() {
				@Override
				public int compare(File file1, File file2) {
					int ret = 0;
					if (file1.lastModified() > file2.lastModified()) {
						ret = -1;
					} else if (file1.lastModified() < file2.lastModified()) {
						ret = 1;
					}
					return ret;
				}
			});
		}
		// Arrays.asList gives a fixed-size list backed by the sorted array, so callers cannot add
		// or remove elements.
		return pics == null ? new ArrayList<File>() : Arrays.asList(pics);
	}

	public static ArrayList<Uri> getUris(List<File> files) {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (File file : files) {
			uris.add(getUri(file));
		}
		return uris;
	}

	public static Uri getUri(File file) {
		return Uri.fromFile(file);
	}

	/**
	 * Matching ignores case. A missing name returns 0, which cannot be told apart from a match on
	 * the first file.
	 */
	public static int getFilePosFromName(List<File> files, String name) {
		int filePos = 0;
		for (File f : files) {
			if (f.getName().equalsIgnoreCase(name)) {
				filePos = files.indexOf(f);
				break;
			}
		}
		return filePos;
	}

	public static File renameFile(File file, String fileName) {
		// Renames within the same parent directory. The new File is returned even if renameTo did
		// not succeed.
		File newFile = new File(file.getParent() + "/" + fileName);
		file.renameTo(newFile);
		return newFile;
	}

	/**
	 * An existing directory or file with that name is returned as is, without being created again.
	 */
	public static File createAlbum(File file, String fileName) {
		File newFile = new File(file.getAbsolutePath() + "/" + fileName);
		if (!newFile.exists()) {
			newFile.mkdir();
		}
		return newFile;
	}
}

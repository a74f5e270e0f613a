package com.calnevik.magicpix.gallery;

import java.io.File;
import java.util.List;

/**
 * A folder of the app directory and the media files in it, as listed when the album was made.
 */
public class Album {

	private final File albumFile;
	private final List<File> pics;

	public Album(File albumFile, List<File> pics) {
		this.albumFile = albumFile;
		this.pics = pics;
	}

	public File getAlbumFile() {
		return albumFile;
	}

	public String getAlbumPath() {
		return albumFile.getAbsolutePath();
	}

	/**
	 * The folder's name.
	 */
	public String getName() {
		return albumFile.getName();
	}

	public List<File> getPics() {
		return pics;
	}
}

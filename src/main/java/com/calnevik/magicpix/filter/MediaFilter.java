package com.calnevik.magicpix.filter;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Sorts files into images, videos and other files by their extension, ignoring case. Directories
 * are never media.
 */
public class MediaFilter implements FileFilter {

	private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
	private static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "3gp", "3gpp", "mkv", "webm");

	/**
	 * True for an image or a video file.
	 */
	@Override
	public boolean accept(File file) {
		return isImageFile(file) || isVideoFile(file);
	}

	/**
	 * False for null, which the media viewer passes for an empty album.
	 */
	public boolean isVideoFile(File file) {
		return file != null && !file.isDirectory() && VIDEO_EXTENSIONS.contains(getExtension(file));
	}

	private boolean isImageFile(File file) {
		return !file.isDirectory() && IMAGE_EXTENSIONS.contains(getExtension(file));
	}

	/**
	 * The text after the last dot, in lower case; "" for a name without a dot.
	 */
	private String getExtension(File file) {
		String name = file.getName();
		int pos = name.lastIndexOf(".");
		return pos == -1 ? "" : name.substring(pos + 1).toLowerCase(Locale.US);
	}
}

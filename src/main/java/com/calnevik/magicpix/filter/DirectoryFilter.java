package com.calnevik.magicpix.filter;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts directories that are not hidden, so hidden folders such as the trash are not listed as
 * albums.
 */
public class DirectoryFilter implements FileFilter {

	@Override
	public boolean accept(File file) {
		return file.isDirectory() && !file.isHidden();
	}
}

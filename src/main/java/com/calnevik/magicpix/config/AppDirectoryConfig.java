package com.calnevik.magicpix.config;

/**
 * Default storage folders. Each is a direct child of the app directory, so FileUtils.getAlbums
 * lists it as an album and FileUtils.getLatestPic finds what is saved there.
 */
public class AppDirectoryConfig {
	public static final String APP_IMAGE_DIRECTORY_PATH = AppConfig.APP_DIRECTORY_PATH + "Pictures";

	public static final String APP_VIDEO_DIRECTORY_PATH = AppConfig.APP_DIRECTORY_PATH + "Videos";

	public static final String APP_VIDEO_SNAPSHOT_DIRECTORY_PATH = AppConfig.APP_DIRECTORY_PATH + "Video Snapshots";
}

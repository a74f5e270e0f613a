package com.calnevik.magicpix.config;

import android.os.Environment;

/**
 * Build-wide settings. The app directory holds one folder per album; the trash is a hidden
 * folder inside it, which DirectoryFilter keeps out of the album list. Both paths end with "/",
 * so a file name can be appended directly.
 */
public class AppConfig {
	public static final ServerEnv SERVER_ENV = ServerEnv.PROD;

	public static final String APP_DIRECTORY_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/MagicPix/";

	public static final String TRASH_DIRECTORY_PATH = APP_DIRECTORY_PATH + ".Trash/";
}

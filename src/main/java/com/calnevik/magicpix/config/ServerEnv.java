package com.calnevik.magicpix.config;

/**
 * The server environments a build can run against, each with its own statistics key.
 * The keys of the maker's statistics accounts are not part of this tree; each build fills in its
 * own.
 */
public enum ServerEnv {
	DEV(""),
	PROD("");

	public final String flurryKey;

	private ServerEnv(final String flurryKey) {
		this.flurryKey = flurryKey;
	}
}

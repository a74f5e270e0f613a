package com.calnevik.magicpix.common.android.apps;

/**
 * The apps built from this code. AndroidApps keeps the features each one excludes.
 */
public enum AndroidApp {
    MAGICPIX,
    MAGICPIX_PRO
}

/*
 * Builds user-facing messages from string resources, resolved through a Context taken once from
 * GlobalContext. Most methods return one resource unchanged. The count-taking variants append "s"
 * when the count exceeds one, and some also append "?". The nextAction variants join a second
 * resource chosen by the caller.
 */
package com.calnevik.magicpix.utils;

import android.content.Context;

import com.calnevik.magicpix.R;
import com.calnevik.magicpix.global.GlobalContext;

public class StringMessages {
    /**
     * Static final, so the Context read when the class initializes is used for every later call.
     * GlobalContext must already hold it before any method here first runs.
     */
    private final static Context context = GlobalContext.getContext();


    public static String get(int stringId) {
        return context.getString(stringId);
    }

    public static String dropUnsuccessfulMessage() {
        return context.getString(R.string.drop_unsuccessful);
    }

    public static String deleteAlbumMessage() {
        return context.getString(R.string.delete_selected_album);
    }

    public static String deleteFileMessage() {
        return deleteFileMessage(1);
    }

    /**
     * A count of 1 or less gives the singular form; a count of 3 gives the resource text plus
     * "s?". The plural suffix is a bare "s" appended after the localized text.
     */
    public static String deleteFileMessage(int photoCount) {
        return context.getString(R.string.delete_selected_file) + (photoCount > 1 ? "s" : "") + "?";
    }

    public static String permanentlyDeleteFileMessage(int photoCount) {
        return context.getString(R.string.permanently_delete_selected_file) + (photoCount > 1 ? "s" : "") + "?";
    }

    public static String shareVideoMessage() {
        return shareVideoMessage(1);
    }

    public static String shareVideoMessage(int videoCount) {
        return context.getString(R.string.share_video) + (videoCount > 1 ? "s" : "");
    }

    public static String shareImageMessage() {
        return shareImageMessage(1);
    }

    public static String shareImageMessage(int photoCount) {
        return context.getString(R.string.share_image) + (photoCount > 1 ? "s" : "");
    }

    /**
     * nextAction is a string resource id, appended right after the prefix with no separator added.
     */
    public static String nothingSelectedTo(int nextAction) {
        return context.getString(R.string.nothing_selected_to) + context.getString(nextAction);
    }

    public static String restoreAllFiles() {
        return context.getString(R.string.restore_all_files);
    }

    public static String noPicsFoundTo(int nextAction) {
        return  context.getString(R.string.no_pics_found_to)+ context.getString(nextAction);
    }

    public static String emptyTrashMessage() {
        return  context.getString(R.string.permanently_delete_all_files)+"?";
    }

    public static String noAlbumFoundTo(int nextAction) {
        return  context.getString(R.string.no_albums_found_to)+ context.getString(nextAction);
    }

    public static String newAlbumAdded() {
        return context.getString(R.string.new_album_added);
    }
}

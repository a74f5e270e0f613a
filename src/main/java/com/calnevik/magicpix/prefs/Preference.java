/*
 * Reads and writes the app's settings in one private SharedPreferences file. Each setting is a
 * getter that supplies a default when the key is absent and a saver that writes through an Editor
 * with apply(), which updates memory at once and writes to disk in the background. The same
 * SharedPreferences object is handed to CameraSettingsPrefs and SpeechPrefs, so they share this
 * file and clearAll removes their keys too.
 */
package com.calnevik.magicpix.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.calnevik.magicpix.camera.controller.CameraScreenModeController.ScreenMode;
import com.calnevik.magicpix.camera.mode.GalleryMode;
import com.calnevik.magicpix.camera.mode.ImageReviewTime;
import com.calnevik.magicpix.config.AppDirectoryConfig;

public class Preference {

   /**
    * File name of the shared preferences. Changing it, or any key string below, leaves values
    * saved under the old name unread and brings back the defaults.
    */
   private static final String CALNEVIK_PREFS = "calnevik.prefs";
   private static final String IS_FRESH_INSTALL = "is.fresh.install";
   private static final String GEO_TAGGING_STATUS = "geo.tagging.status";
   private static final String IS_WEAR_ENABLED = "is.wear.enabled";
   private static final String IS_WEAR_TUTORIAL_SHOWN = "is.wear.tutorial.shown";
   private static final String IS_SOUND_ENABLED = "is.sound.enabled";
   private static final String IS_FOCAL_LENGTH_VIEW_ENABLED = "is.focal.length.view.enabled";
   private static final String IS_ISO_INFO_VIEW_ENABLED = "is.iso.info.view.enabled";
   private static final String IS_EXPOSURE_INFO_VIEW_ENABLED = "is.exposure.info.view.enabled";
   private static final String IS_BATTERY_LEVEL_INFO_ENABLED = "is.battery.level.info.enabled";
   private static final String IS_REMAINING_MEMORY_VIEW_ENABLED = "is.remaining.memory.view.enabled";
   private static final String IS_IMAGE_REVIEW_ENABLED = "is.image.review.enabled";
   private static final String IMAGE_REVIEW_TIME = "image.review.time";
   private static final String DEFAULT_GALLERY = "default.gallery";
   private static final String DEFAULT_IMAGE_DIRECTORY = "default.image.directory";
   private static final String DEFAULT_VIDEO_SNAPSHOT_DIRECTORY = "default.video.snapshot.directory";
   private static final String DEFAULT_VIDEO_DIRECTORY = "default.video.directory";
   /**
    * The key is stored exactly as written. Altering its spelling would lose saved screen modes.
    */
   private static final String CAMERA_SCREEN_MODE = "canera.screen.mode";
   private final SharedPreferences prefs;
   private final CameraSettingsPrefs cameraSettings;
   private final SpeechPrefs speechPrefs;

   public Preference(Context context) {
      // MODE_PRIVATE limits the file to this app, and all three preference objects read and write
      // through this single instance.
      prefs = context.getSharedPreferences(CALNEVIK_PREFS, Context.MODE_PRIVATE);
      cameraSettings = new CameraSettingsPrefs(prefs);
      speechPrefs = new SpeechPrefs(prefs);
   }

   public CameraSettingsPrefs getCameraSettings() {
      return cameraSettings;
   }

   public SpeechPrefs getSpeechPrefs() {
      return speechPrefs;
   }

   public void saveGeoTaggingStatus(boolean status) {
      Editor edit = prefs.edit();
      edit.putBoolean(GEO_TAGGING_STATUS, status);
      edit.apply();
   }

   public boolean getGeoTaggingStatus() {
      // Geo-tagging counts as on until a value is saved.
      return prefs.getBoolean(GEO_TAGGING_STATUS, true);
   }

   public boolean isFreshInstall() {
      // Reports true until onInstall has stored false. Nothing here sets it back to true except
      // clearAll, which removes the key.
      return prefs.getBoolean(IS_FRESH_INSTALL, true);
   }

   public void onInstall() {
      Editor edit = prefs.edit();
      edit.putBoolean(IS_FRESH_INSTALL, false);
      edit.apply();
   }

   /**
    * Sound, wear, focal length, ISO, exposure, battery and free memory views all default to
    * enabled.
    */
   public boolean isSoundEnabled() {
      return prefs.getBoolean(IS_SOUND_ENABLED, true);
   }

   public void saveSoundEnabled(boolean enabled) {
      Editor edit = prefs.edit();
      edit.putBoolean(IS_SOUND_ENABLED, enabled);
      edit.apply();
   }

   public boolean isWearEnabled() {
      return prefs.getBoolean(IS_WEAR_ENABLED, true);
   }

   public void saveWearStatus(boolean enabled) {
      Editor edit = prefs.edit();
      edit.putBoolean(IS_WEAR_ENABLED, enabled);
      edit.apply();
   }

   public boolean isFocalLengthViewEnabled() {
      return prefs.getBoolean(IS_FOCAL_LENGTH_VIEW_ENABLED, true);
   }

   public void saveFocalLengthViewStatus(boolean enabled) {
      Editor edit = prefs.edit();
      edit.putBoolean(IS_FOCAL_LENGTH_VIEW_ENABLED, enabled);
      edit.apply();
   }

   public boolean isISOInfoViewEnabled() {
      return prefs.getBoolean(IS_ISO_INFO_VIEW_ENABLED, true);
   }

   public void saveISOInfoViewStatus(boolean enabled) {
      Editor edit = prefs.edit();
      edit.putBoolean(IS_ISO_INFO_VIEW_ENABLED, enabled);
      edit.apply();
   }

   public boolean isExposureInfoViewEnabled() {
      return prefs.getBoolean(IS_EXPOSURE_INFO_VIEW_ENABLED, true);
   }

   public void saveExposureInfoViewStatus(boolean enabled) {
      Editor edit = prefs.edit();
      edit.putBoolean(IS_EXPOSURE_INFO_VIEW_ENABLED, enabled);
      edit.apply();
   }

   public boolean isBatteryInfoViewEnabled() {
      return prefs.getBoolean(IS_BATTERY_LEVEL_INFO_ENABLED, true);
   }

   public void saveBatteryInfoViewStatus(boolean enabled) {
      Editor edit = prefs.edit();
      edit.putBoolean(IS_BATTERY_LEVEL_INFO_ENABLED, enabled);
      edit.apply();
   }

   public boolean isFreeMemoryViewEnabled() {
      return prefs.getBoolean(IS_REMAINING_MEMORY_VIEW_ENABLED, true);
   }

   public void saveFreeMemoryViewStatus(boolean enabled) {
      Editor edit = prefs.edit();
      edit.putBoolean(IS_REMAINING_MEMORY_VIEW_ENABLED, enabled);
      edit.apply();
   }

   /**
    * Defaults to false, so the tutorial counts as not shown until onWearTutorialShown runs.
    */
   public boolean isWearTutorialShown() {
      return prefs.getBoolean(IS_WEAR_TUTORIAL_SHOWN, false);
   }

   public void onWearTutorialShown() {
      Editor edit = prefs.edit();
      edit.putBoolean(IS_WEAR_TUTORIAL_SHOWN, true);
      edit.apply();
   }

   public boolean isImageReviewEnabled() {
      // Unlike most switches here, image review is off until it is turned on.
      return prefs.getBoolean(IS_IMAGE_REVIEW_ENABLED, false);
   }

   public void saveImageReviewStatus(boolean enabled) {
      Editor edit = prefs.edit();
      edit.putBoolean(IS_IMAGE_REVIEW_ENABLED, enabled);
      edit.apply();
   }

   /**
    * The review time is stored as its int value. When unset, the default mode's value is read and
    * mapped back through byValue.
    */
   public ImageReviewTime getImageReviewTime() {
      int mode = prefs.getInt(IMAGE_REVIEW_TIME, ImageReviewTime.getDefaultMode()
                                                                .getValue());
      return ImageReviewTime.byValue(mode);
   }

   public void saveImageReviewTime(ImageReviewTime time) {
      Editor edit = prefs.edit();
      edit.putInt(IMAGE_REVIEW_TIME, time.getValue());
      edit.apply();
   }

   public GalleryMode getDefaultGallery() {
      // An unset gallery passes an empty name to GalleryMode.byName, which decides the result.
      String gallery = prefs.getString(DEFAULT_GALLERY, "");
      return GalleryMode.byName(gallery);
   }

   public void saveDefaultGallery(GalleryMode mode) {
      Editor edit = prefs.edit();
      edit.putString(DEFAULT_GALLERY, mode.getName());
      edit.apply();
   }

   public String getDefaultImageDirectory() {
      // The directory getters fall back to the AppDirectoryConfig paths until a path is saved.
      return prefs.getString(DEFAULT_IMAGE_DIRECTORY, AppDirectoryConfig.APP_IMAGE_DIRECTORY_PATH);
   }

   public void updateDefaultImageDirectory(String path) {
      Editor edit = prefs.edit();
      edit.putString(DEFAULT_IMAGE_DIRECTORY, path);
      edit.apply();
   }

   public String getDefaultVideoDirectory() {
      return prefs.getString(DEFAULT_VIDEO_DIRECTORY, AppDirectoryConfig.APP_VIDEO_DIRECTORY_PATH);
   }

   public String getDefaultVideoSnapshotDirectory() {
      return prefs.getString(DEFAULT_VIDEO_SNAPSHOT_DIRECTORY, AppDirectoryConfig.APP_VIDEO_SNAPSHOT_DIRECTORY_PATH);
   }

   public void updateDefaultVideoDirectory(String path) {
      Editor edit = prefs.edit();
      edit.putString(DEFAULT_VIDEO_DIRECTORY, path);
      edit.apply();
   }

   public void updateDefaultVideoSnapshotDirectory(String path) {
      Editor edit = prefs.edit();
      edit.putString(DEFAULT_VIDEO_SNAPSHOT_DIRECTORY, path);
      edit.apply();
   }

   public ScreenMode getCameraScreenMode() {
      // Defaults to PRO. valueOf throws IllegalArgumentException if the saved string is not an
      // exact constant name of ScreenMode.
      return ScreenMode.valueOf(prefs.getString(CAMERA_SCREEN_MODE, ScreenMode.PRO.toString()));
   }

   public void updateCameraScreenMode(ScreenMode screenMode) {
      Editor edit = prefs.edit();
      edit.putString(CAMERA_SCREEN_MODE, screenMode.toString());
      edit.apply();
   }

   /**
    * Removes every key in the file, including those written through CameraSettingsPrefs and
    * SpeechPrefs. Afterwards isFreshInstall reports true again.
    */
   public void clearAll() {
      SharedPreferences.Editor edit = prefs.edit();
      edit.clear();
      edit.apply();
   }
}

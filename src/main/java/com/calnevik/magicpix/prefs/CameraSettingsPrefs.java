/*
 * Reads and writes camera settings through the one SharedPreferences handle given to the
 * constructor. Each getter passes a default for when its key is absent, and each save puts one
 * value and commits with apply, which updates memory at once and writes to disk in the background.
 * The picture size alone has a key that depends on another setting: it reads the front-camera flag
 * on every call, so toggling the camera changes which size is read and written. When no size is
 * stored, it falls back to the camera features bound in GlobalContext.
 */
package com.calnevik.magicpix.prefs;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.hardware.Camera;

import com.calnevik.common.com.calnevik.common.camera.mode.CaptureMode;
import com.calnevik.common.com.calnevik.common.camera.mode.FlashMode;
import com.calnevik.magicpix.camera.CameraFeatures;
import com.calnevik.magicpix.camera.mode.EffectMode;
import com.calnevik.magicpix.camera.mode.FocusMode;
import com.calnevik.magicpix.camera.mode.SceneMode;
import com.calnevik.magicpix.camera.mode.WhiteBalanceMode;
import com.calnevik.magicpix.global.GlobalContext;
import com.commonsware.cwac.camera.HistogramType;

import java.util.List;

/**
 * Camera settings, kept in the SharedPreferences file of Preference. Modes are stored as their
 * camera value strings; a stored value that no longer names a mode reads as null.
 */
public class CameraSettingsPrefs {

   /**
    * These key names are what the preferences file holds; changing one leaves values saved under
    * the old name unread.
    */
   private static final String IS_FFC_ENABLED = "camera.is.ffc.enabled";
   private static final String IS_MIRROR_FFC_ENABLED = "camera.is.mirror.ffc.enabled";
   private static final String CAPTURE_MODE = "camera.capture.mode";
   private static final String FLASH_MODE = "camera.flash.mode";
   private static final String SCENE_MODE = "camera.scene.mode";
   private static final String EFFECT_MODE = "camera.effect.mode";
   private static final String WHITE_BALANCE_MODE = "camera.white.balance.mode";
   private static final String FOCUS_MODE = "camera.focus.mode";
   private static final String IS_HISTOGRAM_ENABLED = "camera.is.histogram.enabled";
   private static final String HISTOGRAM_TYPE = "camera.histogram.type";
   /**
    * The picture size is kept per camera: the front camera's key gets FRONT_SUFFIX, the rear
    * camera's REAR_SUFFIX. The value is "width x height".
    */
   private static final String PICTURE_SIZE = "camera.picture.size";
   private static final String FRONT_SUFFIX = ".front";
   private static final String REAR_SUFFIX = ".rear";
   private static final String SIZE_SEPARATOR = "x";

   private final SharedPreferences prefs;

   public CameraSettingsPrefs(SharedPreferences prefs) {
      this.prefs = prefs;
   }

   /**
    * True while the front camera is in use. The rear camera is the default.
    */
   public boolean isFFCEnabled() {
      return prefs.getBoolean(IS_FFC_ENABLED, false);
   }

   /**
    * The flag is read and then its inverse written, so two toggles return to the starting camera;
    * getPictureSizeKey follows this flag too.
    */
   public void toggleFFCStatus() {
      Editor edit = prefs.edit();
      edit.putBoolean(IS_FFC_ENABLED, !isFFCEnabled());
      edit.apply();
   }

   public boolean isMirrorFFCEnabled() {
      return prefs.getBoolean(IS_MIRROR_FFC_ENABLED, false);
   }

   public void saveMirrorFFCStatus(boolean enabled) {
      Editor edit = prefs.edit();
      edit.putBoolean(IS_MIRROR_FFC_ENABLED, enabled);
      edit.apply();
   }

   public CaptureMode getCaptureMode() {
      // When the key is absent, the default mode's own string is read and passed through fromMode,
      // so an unsaved setting yields getDefault(); the other mode getters below use the same
      // pattern.
      return CaptureMode.fromMode(prefs.getString(CAPTURE_MODE, CaptureMode.getDefault().getMode()));
   }

   public void saveCaptureMode(CaptureMode mode) {
      Editor edit = prefs.edit();
      edit.putString(CAPTURE_MODE, mode.getMode());
      edit.apply();
   }

   public FlashMode getFlashMode() {
      return FlashMode.fromMode(prefs.getString(FLASH_MODE, FlashMode.getDefault().getMode()));
   }

   public void saveFlashMode(FlashMode mode) {
      Editor edit = prefs.edit();
      edit.putString(FLASH_MODE, mode.getMode());
      edit.apply();
   }

   public SceneMode getSceneMode() {
      return SceneMode.fromMode(prefs.getString(SCENE_MODE, SceneMode.getDefault().getMode()));
   }

   public void saveSceneMode(SceneMode mode) {
      Editor edit = prefs.edit();
      edit.putString(SCENE_MODE, mode.getMode());
      edit.apply();
   }

   public EffectMode getEffectMode() {
      return EffectMode.fromMode(prefs.getString(EFFECT_MODE, EffectMode.getDefault().getMode()));
   }

   public void saveEffectMode(EffectMode mode) {
      Editor edit = prefs.edit();
      edit.putString(EFFECT_MODE, mode.getMode());
      edit.apply();
   }

   public WhiteBalanceMode getWhiteBalanceMode() {
      return WhiteBalanceMode.fromMode(prefs.getString(WHITE_BALANCE_MODE, WhiteBalanceMode.getDefault().getMode()));
   }

   public void saveWhiteBalanceMode(WhiteBalanceMode mode) {
      Editor edit = prefs.edit();
      edit.putString(WHITE_BALANCE_MODE, mode.getMode());
      edit.apply();
   }

   public FocusMode getFocusMode() {
      return FocusMode.fromMode(prefs.getString(FOCUS_MODE, FocusMode.getDefault().getMode()));
   }

   public void saveFocusMode(FocusMode mode) {
      Editor edit = prefs.edit();
      edit.putString(FOCUS_MODE, mode.getMode());
      edit.apply();
   }

   public boolean isHistogramEnabled() {
      return prefs.getBoolean(IS_HISTOGRAM_ENABLED, false);
   }

   public void saveHistogramStatus(boolean enabled) {
      Editor edit = prefs.edit();
      edit.putBoolean(IS_HISTOGRAM_ENABLED, enabled);
      edit.apply();
   }

   /**
    * Stored by display name; RGB until a type is saved.
    */
   public HistogramType getHistogramType() {
      return HistogramType.fromName(prefs.getString(HISTOGRAM_TYPE, HistogramType.RGB.getName()));
   }

   public void saveHistogramType(HistogramType type) {
      Editor edit = prefs.edit();
      edit.putString(HISTOGRAM_TYPE, type.getName());
      edit.apply();
   }

   /**
    * [width, height] for the camera in use. Until a size is saved for it, the largest picture size
    * the bound camera features list is used, or [0, 0] when no features are bound.
    */
   public int[] getPictureSize() {
      // A null default marks that no size has been saved for this camera, which sends the code to
      // the fallback below.
      String size = prefs.getString(getPictureSizeKey(), null);
      if (size != null) {
         // The stored text comes from savePictureSize, so "1920x1080" splits into "1920" and
         // "1080" and parses to [1920, 1080].
         String[] parts = size.split(SIZE_SEPARATOR);
         return new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
      }
      // Starting at zero area means any listed size with a positive area replaces it; with no
      // bound features or a null list, [0, 0] is returned.
      int[] largest = new int[] {0, 0};
      CameraFeatures features = GlobalContext.get(GlobalContext.CAMERA_FEATURES);
      List<Camera.Size> sizes = features == null ? null : features.getSupportedImageResolutions();
      if (sizes != null) {
         for (Camera.Size s : sizes) {
            // The strict comparison keeps the first of several equal-area sizes; for 1280x720
            // (921600), 1920x1080 (2073600) and then 1080x1920 (2073600), the result is [1920,
            // 1080].
            if (s.width * s.height > largest[0] * largest[1]) {
               largest = new int[] {s.width, s.height};
            }
         }
      }
      // The fallback is never saved, so it is worked out again on each call until a size is saved
      // for this camera.
      return largest;
   }

   /**
    * size is [width, height] and is saved for the camera in use.
    */
   public void savePictureSize(int[] size) {
      Editor edit = prefs.edit();
      // size needs at least two entries; [1920, 1080] is written as "1920x1080", the form
      // getPictureSize splits on the separator.
      edit.putString(getPictureSizeKey(), size[0] + SIZE_SEPARATOR + size[1]);
      edit.apply();
   }

   private String getPictureSizeKey() {
      // With the front camera in use this gives "camera.picture.size.front", otherwise
      // "camera.picture.size.rear", so each camera keeps its own size.
      return PICTURE_SIZE + (isFFCEnabled() ? FRONT_SUFFIX : REAR_SUFFIX);
   }
}

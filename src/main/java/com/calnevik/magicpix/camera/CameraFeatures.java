/*
 * Wraps one Camera.Parameters object to answer what the camera supports and to apply white
 * balance, color effect, scene and focus modes. Each update checks the mode against the camera's
 * supported list and skips it without notice if it is absent; a thrown exception shows a toast and
 * is recorded in statistics. Non-default white balance, effect and scene modes conflict, so
 * applying one resets the others to their defaults in both the parameters and the saved camera
 * settings. Changes are made only to the wrapped parameters object; nothing here applies them to a
 * camera.
 */
package com.calnevik.magicpix.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;

import com.calnevik.magicpix.R;
import com.calnevik.magicpix.camera.mode.EffectMode;
import com.calnevik.magicpix.camera.mode.FocusMode;
import com.calnevik.magicpix.camera.mode.SceneMode;
import com.calnevik.magicpix.camera.mode.WhiteBalanceMode;
import com.calnevik.magicpix.global.GlobalContext;
import com.calnevik.magicpix.prefs.CameraSettingsPrefs;
import com.calnevik.magicpix.utils.AlertUtils;
import com.calnevik.magicpix.utils.StringMessages;

import java.util.List;

public class CameraFeatures {

    /**
     * These device-level checks use only the package manager and need no open camera.
     */
    public static boolean hasFrontCam(Context context) {
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FRONT);
    }

    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA);
    }

    /**
     * Kept by reference, so every update changes the object passed to the constructor.
     */
    private final Camera.Parameters params;

    public CameraFeatures(Camera.Parameters params) {
        this.params = params;
    }

    /**
     * Flash counts as present only if FLASH_MODE_ON is listed; a camera listing only off and torch
     * reports no flash.
     */
    public boolean hasFlash() {
        boolean hasFlash = false;
        List<String> supportedModes = params.getSupportedFlashModes();
        if (supportedModes != null) {
            for (String mode : supportedModes) {
                if (Camera.Parameters.FLASH_MODE_ON.equals(mode)) {
                    hasFlash = true;
                    break;
                }
            }
        }
        return hasFlash;
    }

    public boolean hasAutoFocus() {
        List<String> modes = params.getSupportedFocusModes();
        // Requires FOCUS_MODE_AUTO specifically, so a camera offering only continuous focus
        // returns false.
        return modes != null
                && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    /**
     * Each supported-list getter returns null when there are no parameters.
     */
    public List<String> getSupportedFlashModes() {
        return params == null ? null : params.getSupportedFlashModes();
    }

    public List<String> getSupportedSceneModes() {
        return params == null ? null : params.getSupportedSceneModes();
    }

    public List<String> getSupportedFocusModes() {
        return params == null ? null : params.getSupportedFocusModes();
    }

    public List<String> getSupportedWhiteBalance() {
        return params == null ? null : params.getSupportedWhiteBalance();
    }

    public List<String> getSupportedEffectModes() {
        return params == null ? null : params.getSupportedColorEffects();
    }

    public List<Camera.Size> getSupportedImageResolutions() {
        return params == null ? null : params.getSupportedPictureSizes();
    }

    public float getFocalLength() {
        return params == null ? 0 : params.getFocalLength();
    }

    @SuppressWarnings("deprecation")
    public void setExposureCompensation(int seek) {
        try {
            if (params != null) {
                params.setExposureCompensation(seek);
            }
        } catch (Exception e) {
            AlertUtils.showShortToast(StringMessages
                    .get(R.string.unsupported_exposure_compensation));
            GlobalContext
                    .get(GlobalContext.STATISTICS)
                    .recordError("Camera Parameter Error",
                            "Unsupported Exposure Compensation", "");
        }
    }

    public boolean hasExposureCompensation() {
        boolean hasExposure = false;
        // Both ends must be non-zero; per Camera.Parameters, a min and max of 0 mean exposure
        // compensation is unsupported.
        if (params != null
                && params.getMinExposureCompensation() != 0
                && params.getMaxExposureCompensation() != 0) {
            hasExposure = true;
        }
        return hasExposure;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean hasHDRMode() {
        List<String> modes = getSupportedSceneModes();
        return modes == null || modes.isEmpty() ? false : modes.contains(Camera.Parameters.SCENE_MODE_HDR);
    }

    public boolean hasSceneModes() {
        List<String> modes = getSupportedSceneModes();
        return modes == null || modes.isEmpty() ? false : true;
    }

    public boolean hasColorEffects() {
        List<String> modes = getSupportedEffectModes();
        return modes == null || modes.isEmpty() ? false : true;
    }

    public boolean hasWhiteBalances() {
        List<String> modes = getSupportedWhiteBalance();
        return modes == null || modes.isEmpty() ? false : true;
    }

    public boolean hasZoomSupported() {
        return params.isZoomSupported();
    }

    public Camera.Parameters getParams() {
        return params;
    }

    /**
     * A non-default scene clears only the saved color effect, leaving white balance as it is,
     * unlike the other two conflicting updates.
     */
    public void updateSceneMode(SceneMode sceneMode) {
        try {
            if (sceneMode != null && params != null) {
                if (sceneMode != SceneMode.getDefault())
                    clearColorEffect();
                // The scene is applied only when listed. For example, asking for HDR on a camera
                // without it keeps the previous scene, even though the color effect may already
                // have been cleared.
                List<String> modes = getSupportedSceneModes();
                if (modes != null && !modes.isEmpty()
                        && modes.contains(sceneMode.getMode())) {
                    params.setSceneMode(sceneMode.getMode());
                }
            }
        } catch (Exception e) {
            AlertUtils.showShortToast(StringMessages
                    .get(R.string.unsupported_scene_mode));
            GlobalContext.get(GlobalContext.STATISTICS).recordError(
                    "Camera Parameter Error", "Unsupported Scene Mode", "");
        }
    }

    /**
     * A non-default effect clears both scene and white balance before it is applied.
     */
    public void updateColorEffect(EffectMode effectMode) {
        try {
            if (effectMode != null && params != null) {
                if (effectMode != EffectMode.getDefault()) {
                    clearSceneEffect();
                    clearWhiteBalance();
                }
                List<String> modes = getSupportedEffectModes();
                if (modes != null && !modes.isEmpty()
                        && modes.contains(effectMode.getMode())) {
                    params.setColorEffect(effectMode.getMode());
                }
            }
        } catch (Exception e) {
            AlertUtils.showShortToast(StringMessages
                    .get(R.string.unsupported_color_effect));
            GlobalContext.get(GlobalContext.STATISTICS).recordError(
                    "Camera Parameter Error", "Unsupported Color Effect", "");
        }
    }

    /**
     * Focus conflicts with no other mode; an unsupported focus mode is skipped without notice.
     */
    public void updateFocusMode(FocusMode focusMode) {
        try {
            if (focusMode != null && params != null) {
                List<String> modes = getSupportedFocusModes();
                if (modes != null && !modes.isEmpty()
                        && modes.contains(focusMode.getMode())) {
                    params.setFocusMode(focusMode.getMode());
                }
            }
        } catch (Exception e) {
            AlertUtils.showShortToast(StringMessages
                    .get(R.string.unsupported_focus_mode));
            GlobalContext.get(GlobalContext.STATISTICS).recordError(
                    "Camera Parameter Error", "Unsupported Focus Mode", "");
        }
    }

    /**
     * A non-default white balance clears scene and color effect before it is applied.
     */
    public void updateWhiteBalance(WhiteBalanceMode wbMode) {
        try {
            if (wbMode != null && params != null) {
                if (wbMode != WhiteBalanceMode.getDefault()) {
                    clearSceneEffect();
                    clearColorEffect();
                }
                List<String> modes = getSupportedWhiteBalance();
                if (modes != null && !modes.isEmpty()
                        && modes.contains(wbMode.getMode())) {
                    params.setWhiteBalance(wbMode.getMode());
                }
            }
        } catch (Exception e) {
            AlertUtils.showShortToast(StringMessages
                    .get(R.string.unsupported_white_balance_mode));
            GlobalContext.get(GlobalContext.STATISTICS).recordError(
                    "Camera Parameter Error", "Unsupported White Balance Mode",
                    "");
        }
    }

    /**
     * Resets the effect to its default in the parameters and in saved settings. This happens only
     * when the camera lists effects, the saved effect is not already the default, and the default
     * is supported. The check reads the saved setting, not the current parameter value.
     */
    private void clearColorEffect() {
        CameraSettingsPrefs cameraSettings = GlobalContext
                .get(GlobalContext.PREFS).getCameraSettings();
        if (hasColorEffects()
                && cameraSettings.getEffectMode() != EffectMode
                .getDefault()) {
            List<String> mSupportedEffect = getSupportedEffectModes();
            if (mSupportedEffect.contains(EffectMode.getDefault().getMode())) {
                params.setColorEffect(EffectMode.getDefault().getMode());
                cameraSettings.saveEffectMode(EffectMode.getDefault());
            }
        }
    }

    /**
     * Applies the same rule as clearColorEffect, this time to scene mode.
     */
    private void clearSceneEffect() {
        CameraSettingsPrefs cameraSettings = GlobalContext.get(
                GlobalContext.PREFS).getCameraSettings();
        if (hasSceneModes()
                && cameraSettings.getSceneMode() != SceneMode.getDefault()) {
            List<String> mSupportedSceneMode = getSupportedSceneModes();
            if (mSupportedSceneMode
                    .contains(SceneMode.getDefault().getMode())) {
                params.setSceneMode(SceneMode.getDefault().getMode());
                cameraSettings.saveSceneMode(SceneMode.getDefault());
            }
        }
    }

    /**
     * Applies the same rule as clearColorEffect, this time to white balance.
     */
    private void clearWhiteBalance() {
        CameraSettingsPrefs cameraSettings = GlobalContext.get(
                GlobalContext.PREFS).getCameraSettings();
        if (hasWhiteBalances()
                && cameraSettings.getWhiteBalanceMode() != WhiteBalanceMode
                .getDefault()) {
            List<String> mSupportedWhiteBalance = getSupportedWhiteBalance();
            if (mSupportedWhiteBalance.contains(WhiteBalanceMode.getDefault()
                    .getMode())) {
                params.setWhiteBalance(WhiteBalanceMode.getDefault().getMode());
                cameraSettings.saveWhiteBalanceMode(WhiteBalanceMode
                        .getDefault());
            }
        }
    }
}

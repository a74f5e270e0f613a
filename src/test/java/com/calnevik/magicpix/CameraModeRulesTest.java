/*
 * Checks, without the camera screen, the rules its controls rest on: which flash modes a capture
 * mode offers from the camera's list, how picking a scene, effect or white balance through
 * CameraFeatures clears the saved settings it excludes, and the lookups behind the review-time and
 * burst-count choices. The exclusion test binds a fresh Preference into GlobalContext before
 * building CameraFeatures, so the updates land in the settings it reads back. tearDown calls
 * GlobalContextConfigurator.onAppExit after each test, as happens on app exit.
 */
package com.calnevik.magicpix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import com.calnevik.common.com.calnevik.common.camera.mode.CaptureMode;
import com.calnevik.common.com.calnevik.common.camera.mode.FlashMode;
import com.calnevik.magicpix.camera.CameraFeatures;
import com.calnevik.magicpix.camera.mode.ContinuousPictureModeCount;
import com.calnevik.magicpix.camera.mode.EffectMode;
import com.calnevik.magicpix.camera.mode.ImageReviewTime;
import com.calnevik.magicpix.camera.mode.SceneMode;
import com.calnevik.magicpix.camera.mode.WhiteBalanceMode;
import com.calnevik.magicpix.global.GlobalContext;
import com.calnevik.magicpix.global.GlobalContextConfigurator;
import com.calnevik.magicpix.prefs.CameraSettingsPrefs;
import com.calnevik.magicpix.prefs.Preference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * The rules the camera screen's controls rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestDevice.class)
public class CameraModeRulesTest {

    @After
    public void tearDown() {
        GlobalContextConfigurator.onAppExit();
    }

    @Test
    public void flashModesOfferedFollowTheCaptureModeAndTheCamera() {
        // The list includes torch and red-eye so both filters show up: image keeps auto, on, off
        // and red-eye in that order and drops torch, while video keeps off and torch.
        java.util.List<String> all = Arrays.asList("auto", "on", "off", "torch", "red-eye");
        assertEquals(Arrays.asList(FlashMode.FLASH_AUTO, FlashMode.FLASH_ON, FlashMode.FLASH_OFF,
                FlashMode.FLASH_RED_EYE), FlashMode.getAvailableModes(CaptureMode.IMAGE, all));
        assertEquals(Arrays.asList(FlashMode.FLASH_OFF, FlashMode.FLASH_TORCH),
                FlashMode.getAvailableModes(CaptureMode.VIDEO, all));
        // Video on a camera without torch leaves only off, the single row the controls test sees.
        assertEquals(Arrays.asList(FlashMode.FLASH_OFF),
                FlashMode.getAvailableModes(CaptureMode.VIDEO, Arrays.asList("auto", "on", "off")));
        // A null camera list gives an empty list rather than an exception.
        assertTrue(FlashMode.getAvailableModes(CaptureMode.IMAGE, null).isEmpty());
    }

    @Test
    public void sceneEffectAndWhiteBalanceClearTheModesTheyExclude() {
        // Camera.open is only called after TestDevice.setUp has run.
        TestDevice.setUp();
        Preference prefs = new Preference(RuntimeEnvironment.getApplication());
        // Binding the prefs globally is what lets CameraFeatures change the settings read below.
        GlobalContext.bind(GlobalContext.PREFS, prefs);
        CameraSettingsPrefs settings = prefs.getCameraSettings();
        Camera.Parameters params = Camera.open(0).getParameters();
        params.set("scene-mode-values", "auto,night");
        params.set("effect-values", "none,mono");
        params.set("whitebalance-values", "auto,daylight");
        // CameraFeatures writes into this same params object, which is why the assertions read
        // params directly.
        CameraFeatures features = new CameraFeatures(params);

        settings.saveEffectMode(EffectMode.MONO);
        settings.saveWhiteBalanceMode(WhiteBalanceMode.DAYLIGHT);
        features.updateSceneMode(SceneMode.NIGHT); // clears the effect, keeps the white balance
        assertEquals("night", params.getSceneMode());
        assertEquals(EffectMode.NONE, settings.getEffectMode());
        assertEquals("none", params.getColorEffect());
        assertEquals(WhiteBalanceMode.DAYLIGHT, settings.getWhiteBalanceMode());

        settings.saveSceneMode(SceneMode.NIGHT);
        features.updateColorEffect(EffectMode.MONO); // clears the scene and the white balance
        assertEquals("mono", params.getColorEffect());
        assertEquals(SceneMode.AUTO, settings.getSceneMode());
        assertEquals("auto", params.getSceneMode());
        assertEquals(WhiteBalanceMode.AUTO, settings.getWhiteBalanceMode());
        assertEquals("auto", params.getWhiteBalance());

        settings.saveSceneMode(SceneMode.NIGHT);
        settings.saveEffectMode(EffectMode.MONO);
        features.updateWhiteBalance(WhiteBalanceMode.DAYLIGHT); // clears the scene and the effect
        assertEquals("daylight", params.getWhiteBalance());
        assertEquals(SceneMode.AUTO, settings.getSceneMode());
        assertEquals(EffectMode.NONE, settings.getEffectMode());

        settings.saveEffectMode(EffectMode.MONO);
        features.updateSceneMode(SceneMode.AUTO); // the default clears nothing
        features.updateSceneMode(SceneMode.BEACH); // unlisted: the scene stays
        assertEquals("auto", params.getSceneMode());
    }

    @Test
    public void reviewTimeAndBurstCountLookups() {
        // byValue takes milliseconds, so 3000 is three seconds; 4000 matches no entry and gives
        // null rather than a default.
        assertEquals(ImageReviewTime.THREE_SECONDS, ImageReviewTime.byValue(3000));
        assertNull(ImageReviewTime.byValue(4000));
        assertEquals(ImageReviewTime.FIVE_SECONDS, ImageReviewTime.byName("5 Seconds"));
        assertNull(ImageReviewTime.byName("4 Seconds"));
        // Every listed name round-trips through byName back to itself.
        for (String name : ImageReviewTime.getAllTimes()) {
            assertEquals(name, ImageReviewTime.byName(name).getName());
        }
        Preference prefs = new Preference(RuntimeEnvironment.getApplication());
        // A fresh Preference defaults to two seconds, and a saved time is read back.
        assertEquals(ImageReviewTime.TWO_SECONDS, prefs.getImageReviewTime());
        prefs.saveImageReviewTime(ImageReviewTime.FIVE_SECONDS);
        assertEquals(ImageReviewTime.FIVE_SECONDS, prefs.getImageReviewTime());

        // fromName accepts only listed names, so 7 gives null.
        assertEquals(Arrays.asList("3", "5", "10", "15", "20"), ContinuousPictureModeCount.getAllCounts());
        assertEquals(10, ContinuousPictureModeCount.fromName("10").getValue());
        assertNull(ContinuousPictureModeCount.fromName("7"));
    }
}

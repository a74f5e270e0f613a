/*
 * Follows the app's start path on the TestDevice camera shadow. The launcher starts the camera
 * screen for a result, and that screen binds the camera features and starts a preview on the
 * camera the app opened. Once the camera screen's result is fed back, the launcher finishes.
 */
package com.calnevik.magicpix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calnevik.magicpix.common.android.camera.CalnevikActivity;
import com.calnevik.magicpix.global.GlobalContext;
import com.calnevik.magicpix.statistics.StatisticsEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestDevice.class)
public class LauncherActivityTest {

    @Before
    public void setUp() {
        // Each test starts from dropped static state and fresh cameras, so the count of install
        // events starts at zero.
        TestDevice.setUp();
    }

    /**
     * Counts the log items under the statistics tag whose message names the install-metrics event;
     * an item adds at most one, however often it names the event.
     */
    private static int installMetricsRecorded() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            count += item.msg.contains(StatisticsEvent.INSTALL_METRICS.name()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void startOpensTheCameraScreenOnTheCameraAndFinishesWhenItReturns() {
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        // A second launch must not record the install metrics again: the assertion below expects
        // exactly one event after two launches.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertEquals(1, installMetricsRecorded());
        // The launcher must start the camera screen for a result; the receiveResult call further
        // down depends on that request.
        Intent next = shadowOf(launcher.get()).getNextStartedActivityForResult().intent;
        assertEquals(CalnevikActivity.class.getName(), next.getComponent().getClassName());

        Robolectric.buildActivity(CalnevikActivity.class, next).setup();
        assertNotNull(GlobalContext.get(GlobalContext.CAMERA_FEATURES));
        assertTrue(TestDevice.camera() != null && shadowOf(TestDevice.camera()).isPreviewing());

        // Returning RESULT_CANCELED from the camera screen is what makes the launcher finish.
        shadowOf(launcher.get()).receiveResult(next, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(launcher.get().isFinishing());
    }
}

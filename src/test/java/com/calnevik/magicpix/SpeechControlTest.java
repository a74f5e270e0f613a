/*
 * Checks voice control of the camera screen, using the speech recognizer shadow in place of a real
 * recognizer. Phrases are saved under command keys in the speech preferences. The mic button then
 * starts listening, and say() hands recognition results to the latest recognizer as the service
 * would. Tests check the effect of each phrase on the camera settings, the saved pictures and the
 * toasts. The last test records phrases on the settings screen's voice tab, where recognition runs
 * as a started activity whose result is fed back.
 */
package com.calnevik.magicpix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.TextView;

import com.calnevik.magicpix.camera.settings.SettingsScreenActivity;
import com.calnevik.magicpix.common.android.R;
import com.calnevik.magicpix.common.android.camera.CalnevikActivity;
import com.calnevik.magicpix.camera.mode.ImageReviewTime;
import com.calnevik.magicpix.global.GlobalContext;
import com.calnevik.magicpix.prefs.SpeechPrefs;
import com.calnevik.magicpix.utils.FileUtils;
import com.calnevik.common.com.calnevik.common.camera.mode.CaptureMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestDevice.class)
public class SpeechControlTest {

    private CalnevikActivity screen;

    @Before
    public void setUp() {
        TestDevice.setUp();
        Intent next = shadowOf(Robolectric.buildActivity(LauncherActivity.class).setup().get())
                .getNextStartedActivityForResult().intent;
        screen = Robolectric.buildActivity(CalnevikActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private SpeechPrefs speechPrefs() {
        // Voice phrases are kept in the speech part of the shared preferences, so saving a phrase
        // here is what the camera screen and the voice tab then read.
        return GlobalContext.get(GlobalContext.PREFS).getSpeechPrefs();
    }

    private void say(String... phrases) {
        // Builds the result bundle that a recognizer hands back, with the phrases as its list of
        // candidate results.
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(phrases)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        // Idling the looper for one second also runs work the screen posts with a delay after
        // handling the result.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void micWithNoPhrasesOffersTheVoiceTab() {
        // With no phrase saved, the mic opens settings on the voice tab with a toast instead of
        // listening, and recognition stays off.
        screen.findViewById(R.id.mic).performClick();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(SettingsScreenActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(SettingsScreenActivity.VOICE_SETTINGS,
                settings.getIntExtra(SettingsScreenActivity.SETTINGS_TAB_KEY, -1));
        assertEquals(screen.getString(R.string.no_voice_controls_activated), ShadowToast.getTextOfLatestToast());
        assertFalse(GlobalContext.get(GlobalContext.RUN_TIME_CONFIG).isSpeechRecognitionOn());
    }

    @Test
    public void micStartsAndStopsListening() {
        // One saved phrase is enough for the mic to start listening; a second tap stops it and
        // destroys the recognizer.
        speechPrefs().saveSpeech("speech.shutter", "cheese");
        screen.findViewById(R.id.mic).performClick();
        assertTrue(GlobalContext.get(GlobalContext.RUN_TIME_CONFIG).isSpeechRecognitionOn());
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotNull(shadowOf(recognizer).getLastRecognizerIntent());
        screen.findViewById(R.id.mic).performClick();
        assertFalse(GlobalContext.get(GlobalContext.RUN_TIME_CONFIG).isSpeechRecognitionOn());
        assertTrue(shadowOf(recognizer).isDestroyed());
    }

    @Test
    public void recognisedPhrasesDriveTheCameraScreen() {
        // The shutter phrase is saved as "Cheese" but later said as "cheese", so the match must
        // ignore case.
        speechPrefs().saveSpeech("speech.shutter", "Cheese");
        speechPrefs().saveSpeech("speech.camera.switch", "flip");
        speechPrefs().saveSpeech("speech.video.mode", "movie");
        speechPrefs().saveSpeech("speech.image.mode", "photo");
        screen.findViewById(R.id.mic).performClick();
        // A fed frame gives the picture taken by voice some content.
        TestDevice.feedFrame(100);

        say("hello");
        assertEquals(screen.getString(R.string.voice_command_no_match), ShadowToast.getTextOfLatestToast());
        // Of two candidates, the first matches nothing and "FLIP" matches "flip" when case is
        // ignored, so the front camera is switched on.
        say("turn around", "FLIP");
        assertTrue(GlobalContext.get(GlobalContext.PREFS).getCameraSettings().isFFCEnabled());
        say("movie");
        assertEquals(CaptureMode.VIDEO, GlobalContext.get(GlobalContext.PREFS).getCameraSettings().getCaptureMode());
        say("photo");
        assertEquals(CaptureMode.IMAGE, GlobalContext.get(GlobalContext.PREFS).getCameraSettings().getCaptureMode());
        // Turning review on with a five-second time keeps the taken picture's review on screen for
        // the next command.
        GlobalContext.get(GlobalContext.PREFS).saveImageReviewStatus(true);
        GlobalContext.get(GlobalContext.PREFS).saveImageReviewTime(ImageReviewTime.FIVE_SECONDS);
        int pictures = FileUtils.getPhotoDirectoryFile().listFiles().length;
        // The shutter phrase takes one picture, which adds one file to the photo directory.
        say("cheese");
        assertEquals(pictures + 1, FileUtils.getPhotoDirectoryFile().listFiles().length);
        say("flip"); // refused while the picture's review shows
        assertEquals(screen.getString(R.string.speech_no_access), ShadowToast.getTextOfLatestToast());
        // The refused switch command leaves the front camera on.
        assertTrue(GlobalContext.get(GlobalContext.PREFS).getCameraSettings().isFFCEnabled());
    }

    @Test
    @Config(qualifiers = "land")
    public void recordingAVideoCancelsListening() {
        speechPrefs().saveSpeech("speech.video.mode", "movie");
        screen.findViewById(R.id.mic).performClick();
        say("movie");
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // In video mode the shutter starts recording, and recording must end listening and destroy
        // the recognizer.
        screen.findViewById(R.id.shutter_button).performClick();
        assertTrue(screen.isVideoRecordingInProgress());
        assertTrue(shadowOf(recognizer).isDestroyed());
        assertFalse(GlobalContext.get(GlobalContext.RUN_TIME_CONFIG).isSpeechRecognitionOn());
        // The toast about cancelled listening appears only after the delayed work that idling
        // runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(screen.getString(R.string.cancel_voice_video_record_progress), ShadowToast.getTextOfLatestToast());
    }

    private void answer(SettingsScreenActivity settings, String phrase) {
        // Checks that the voice tab asked for speech recognition, then returns RESULT_OK with the
        // phrase as the only result.
        Intent asked = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList(phrase)));
        shadowOf(settings).receiveResult(asked, Activity.RESULT_OK, heard);
    }

    @Test
    public void voiceTabRecordsAPhraseForEachCommand() {
        screen.findViewById(R.id.mic).performClick();
        SettingsScreenActivity settings = Robolectric.buildActivity(SettingsScreenActivity.class,
                shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
        TextView shutter = (TextView) settings.findViewById(R.id.shutter_speech);
        TextView cameraSwitch = (TextView) settings.findViewById(R.id.camera_switch_speech);
        assertTrue(shutter.isShown());
        assertEquals(settings.getString(R.string.tap_to_record), shutter.getText().toString());

        // With activity checks on, starting an activity that nothing resolves fails, so the tap
        // below finds no recognizer and shows the not-supported toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shutter.performClick();
        assertEquals(settings.getString(R.string.speech_not_supported), ShadowToast.getTextOfLatestToast());

        // Registers an activity that resolves the recognize-speech action, so the next tap can
        // start recognition.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "speech.service";
        recognizer.activityInfo.name = "speech.service.Recognizer";
        shadowOf(settings.getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        shutter.performClick();
        answer(settings, "Cheese");
        assertEquals("Cheese", speechPrefs().getSpeech("speech.shutter"));
        assertEquals("Cheese", shutter.getText().toString());

        cameraSwitch.performClick();
        // "cheese" differs only in case from the shutter's "Cheese", so it is refused as already
        // in use and the switch phrase stays empty.
        answer(settings, "cheese");
        assertEquals("cheese" + settings.getString(R.string.already_in_use), ShadowToast.getTextOfLatestToast());
        assertEquals("", speechPrefs().getSpeech("speech.camera.switch"));
        cameraSwitch.performClick();
        answer(settings, "flip");
        assertEquals("flip", speechPrefs().getSpeech("speech.camera.switch"));
        assertEquals("flip", cameraSwitch.getText().toString());
    }
}

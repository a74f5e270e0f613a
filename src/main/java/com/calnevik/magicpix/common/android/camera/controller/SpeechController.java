/*
 * Drives voice commands from the camera screen's mic button. A click either opens the voice
 * settings or flips the run-time speech flag and starts or cancels recognition. startListening
 * creates a fresh SpeechRecognizer with this object as its listener. onResults and onError both
 * destroy it through stopListening and then start again, so recognition keeps looping while the
 * flag stays on. A phrase that matches a configured command is published on the TOPICS bus as that
 * command's key.
 */
package com.calnevik.magicpix.common.android.camera.controller;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.calnevik.magicpix.common.android.R;
import com.calnevik.magicpix.common.android.apps.AndroidApps;
import com.calnevik.magicpix.common.android.camera.CalnevikActivity;
import com.calnevik.magicpix.camera.settings.SettingsScreenActivity;
import com.calnevik.magicpix.global.GlobalContext;
import com.calnevik.magicpix.prefs.SpeechPrefs;
import com.calnevik.magicpix.topics.TopicEvents;
import com.calnevik.magicpix.utils.AlertUtils;
import com.calnevik.magicpix.utils.StringMessages;

import java.util.ArrayList;

public class SpeechController implements RecognitionListener {

    private static final String LOG_TAG = "SpeechRecognitionService";
    /**
     * Pause in milliseconds before listening resumes after a matched command is published.
     */
    private static final int DELAY_MILLIS = 700;

    private ImageView micOnOff;

    private final CalnevikActivity activity;
    /**
     * getHandler replaces this field, and cancelSpeechRecognition nulls it after clearing its
     * pending callbacks.
     */
    private Handler handler;

    private SpeechRecognizer speech;
    /**
     * Stops a second recognizer from starting while one is active, and makes repeated
     * stopListening calls no-ops.
     */
    private boolean isListening = false;

    public SpeechController(final CalnevikActivity activity, final View parent) {
        this.activity = activity;

        micOnOff = (ImageView) parent.findViewById(R.id.mic);
        micOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Nothing happens on a click unless AndroidApps.isSupported returns true for this
                // button.
                if (AndroidApps.isSupported(1, micOnOff, activity)) {
                    SpeechPrefs speechPrefs = GlobalContext.get(GlobalContext.PREFS).getSpeechPrefs();
                    // With no voice controls configured, the button opens the voice settings tab instead
                    // of toggling recognition.
                    if (speechPrefs.isSpeechControlsEmpty()) {
                        Intent settingsRequest = new Intent(activity, SettingsScreenActivity.class);
                        settingsRequest.putExtra(SettingsScreenActivity.SETTINGS_TAB_KEY, SettingsScreenActivity.VOICE_SETTINGS);
                        activity.startActivityForResult(settingsRequest, CalnevikActivity.SETTINGS_SCREEN_REQUEST_CODE);
                        AlertUtils.showToast(StringMessages.get(R.string.no_voice_controls_activated));
                    } else {
                        // The new status is saved before startListening runs, because
                        // startListening checks that same flag and would return early on the old
                        // false value.
                        boolean toggledStatus = !GlobalContext.get(GlobalContext.RUN_TIME_CONFIG).isSpeechRecognitionOn();
                        GlobalContext.get(GlobalContext.RUN_TIME_CONFIG).saveSpeechRecognitionStatus(toggledStatus);

                        if (toggledStatus) {
                            startListening();
                        } else {
                            cancelSpeechRecognition();
                        }
                    }
                }
            }
        });

        handler = new Handler();
    }

    @Override
    public void onReadyForSpeech(final Bundle params) {
        Log.i(LOG_TAG, "onReadyForSpeech");
    }

    @Override
    public void onBeginningOfSpeech() {
        Log.i(LOG_TAG, "onBeginningOfSpeech");
    }

    @Override
    public void onRmsChanged(final float rmsdB) {
        Log.i(LOG_TAG, "onRmsChanged : " + rmsdB);
    }

    @Override
    public void onBufferReceived(final byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
        Log.i(LOG_TAG, "onEndOfSpeech");
    }

    @Override
    public void onError(final int errorCode) {
        // Stopping first clears isListening; without it the restart below would be skipped. The
        // loop continues through repeated errors such as timeouts until the flag is turned off.
        stopListening();
        String errorMessage = getErrorText(errorCode);

        Log.d(LOG_TAG, "FAILED " + errorMessage);
        AlertUtils.showShortToast(errorMessage);

        startListening();
    }

    @Override
    public void onResults(final Bundle results) {
        // The recognizer is destroyed before any match is handled, so each listening session uses
        // a new instance.
        stopListening();
        Log.i(LOG_TAG, "onResults");

        SpeechPrefs speechPrefs = GlobalContext.get(GlobalContext.PREFS).getSpeechPrefs();
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (matches == null || matches.isEmpty()) {
            AlertUtils.showShortToast(StringMessages.get(R.string.voice_not_understood));
            startListening();
        } else {
            // Candidates are tried in the recognizer's order, and the first one equal to a
            // configured control wins. The key is looked up with the candidate text as spoken.
            for (String match : matches) {
                if (contains(match)) {
                    String action = speechPrefs.getKey(match);
                    GlobalContext.get(GlobalContext.TOPICS).publish(TopicEvents.SPEECH_INPUT_EVENT, action);

                    // The restart is posted on a fresh Handler held in the field, so
                    // cancelSpeechRecognition can remove it if the user turns voice off during the
                    // delay.
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startListening();
                        }
                    }, DELAY_MILLIS);
                    return;
                }
            }
            // Reached only when no candidate matched; listening restarts at once, without the
            // delay.
            AlertUtils.showShortToast(StringMessages.get(R.string.voice_command_no_match));
            startListening();
        }
    }

    /**
     * Uses whole-phrase, case-insensitive equality, not substring search: "TAKE PHOTO" matches a
     * "take photo" control, but "take photo now" does not.
     */
    private boolean contains(final String speechInput) {
        SpeechPrefs speechPrefs = GlobalContext.get(GlobalContext.PREFS).getSpeechPrefs();

        for (String speechText : speechPrefs.getAllSpeechControls()) {
            if (speechText.equalsIgnoreCase(speechInput)) {
                return true;
            }
        }
        return false;
    }

    public void startListening() {
        // Once the flag is saved as false, every restart call, including delayed ones, returns
        // without starting a recognizer.
        if (!isListening && GlobalContext.get(GlobalContext.RUN_TIME_CONFIG).isSpeechRecognitionOn()) {
            isListening = true;

            speech = SpeechRecognizer.createSpeechRecognizer(activity);
            speech.setRecognitionListener(this);

            Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            // Requests English with the web-search language model and at most 3 candidate phrases
            // for onResults.
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en");
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.getPackageName());
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
            speech.startListening(recognizerIntent);

            micOnOff.setImageResource(R.drawable.mic_on_preview_screen);
        }
    }

    public void stopListening() {
        if (isListening) {
            isListening = false;
            micOnOff.setImageResource(R.drawable.mic_off_preview_screen);

            if (speech != null) {
                speech.destroy();
                speech = null;
            }
        }
    }

    /**
     * Pending delayed restarts are removed first, then the flag is saved as false and the
     * recognizer is stopped. When GlobalContext has no context, only the handler is cleared, and
     * the flag and listening state stay as they are.
     */
    public void cancelSpeechRecognition() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if (GlobalContext.getContext() != null) {
            micOnOff.setImageResource(R.drawable.mic_off_preview_screen);
            GlobalContext.get(GlobalContext.RUN_TIME_CONFIG).saveSpeechRecognitionStatus(false);

            stopListening();
        }
    }

    @Override
    public void onPartialResults(final Bundle partialResults) {
        Log.i(LOG_TAG, "onPartialResults");
    }

    @Override
    public void onEvent(final int eventType, final Bundle params) {
        Log.i(LOG_TAG, "onEvent");
    }

    /**
     * Only audio-recording and speech-timeout errors get their own messages; every other code,
     * network errors included, falls back to the not-understood message.
     */
    public static String getErrorText(final int errorCode) {
        String message;
        switch (errorCode) {
            case SpeechRecognizer.ERROR_AUDIO:
                message = StringMessages.get(R.string.audio_record_error);
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                message = StringMessages.get(R.string.no_speech_input);
                break;
            default:
                message = StringMessages.get(R.string.voice_not_understood);
                break;
        }
        return message;
    }

    /**
     * Each call replaces the field with a new Handler on the calling thread's Looper.
     * cancelSpeechRecognition clears callbacks only on the Handler the field holds at that time.
     */
    private Handler getHandler() {
        handler = new Handler();
        return handler;
    }
}

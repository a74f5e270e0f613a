package com.calnevik.magicpix.prefs;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.ArrayList;
import java.util.List;

/**
 * The spoken phrase recorded for each voice command, kept in the SharedPreferences file of
 * Preference. The command keys double as the messages published for a recognised phrase.
 * A command with no phrase reads as "".
 */
public class SpeechPrefs {

   private static final String SPEECH_SHUTTER = "speech.shutter";
   private static final String SPEECH_CAMERA_SWITCH = "speech.camera.switch";
   private static final String SPEECH_IMAGE_MODE = "speech.image.mode";
   private static final String SPEECH_VIDEO_MODE = "speech.video.mode";
   private static final String[] SPEECH_KEYS = {SPEECH_SHUTTER, SPEECH_CAMERA_SWITCH, SPEECH_IMAGE_MODE,
         SPEECH_VIDEO_MODE};

   private final SharedPreferences prefs;

   public SpeechPrefs(SharedPreferences prefs) {
      this.prefs = prefs;
   }

   public String getSpeech(String key) {
      return prefs.getString(key, "");
   }

   public void saveSpeech(String key, String speech) {
      Editor edit = prefs.edit();
      edit.putString(key, speech);
      edit.apply();
   }

   /**
    * True when no command has a phrase.
    */
   public boolean isSpeechControlsEmpty() {
      return getAllSpeechControls().isEmpty();
   }

   /**
    * The recorded phrases, in command order; commands without one are left out.
    */
   public List<String> getAllSpeechControls() {
      List<String> speechControls = new ArrayList<String>();
      for (String key : SPEECH_KEYS) {
         String speech = getSpeech(key);
         if (!speech.isEmpty()) {
            speechControls.add(speech);
         }
      }
      return speechControls;
   }

   /**
    * The command key whose phrase equals speech, ignoring case, or null when none does.
    */
   public String getKey(String speech) {
      for (String key : SPEECH_KEYS) {
         String recorded = getSpeech(key);
         if (!recorded.isEmpty() && recorded.equalsIgnoreCase(speech)) {
            return key;
         }
      }
      return null;
   }
}

/*
 * Checks the speech phrase store on a fresh Preference over the test application. An empty phrase
 * counts as no phrase, so it neither makes the store non-empty nor can be looked up. Looking up a
 * key by phrase ignores case but needs the whole phrase.
 */
package com.calnevik.magicpix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calnevik.magicpix.prefs.Preference;
import com.calnevik.magicpix.prefs.SpeechPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SpeechPrefsTest {

    @Test
    public void emptyPhrasesCountAsNoneAndKeysMatchIgnoringCase() {
        SpeechPrefs prefs = new Preference(RuntimeEnvironment.getApplication()).getSpeechPrefs();
        assertTrue(prefs.isSpeechControlsEmpty());
        prefs.saveSpeech("speech.image.mode", "");
        assertTrue(prefs.isSpeechControlsEmpty());
        assertNull(prefs.getKey(""));

        prefs.saveSpeech("speech.video.mode", "Movie");
        prefs.saveSpeech("speech.shutter", "cheese");
        assertFalse(prefs.isSpeechControlsEmpty());
        // The list comes back as cheese then Movie, which is not the order the phrases were saved
        // in.
        assertEquals(Arrays.asList("cheese", "Movie"), prefs.getAllSpeechControls());
        assertEquals("speech.video.mode", prefs.getKey("MOVIE"));
        assertEquals("speech.shutter", prefs.getKey("Cheese"));
        // A phrase that only contains a saved phrase finds no key.
        assertNull(prefs.getKey("cheese please"));
    }
}

/*
 * Lets the user record a spoken phrase for each of four camera commands: shutter, camera switch,
 * image mode and video mode. Each label is bound to a request id. Tapping a label starts the
 * system speech recognizer with that id as the request code, and onActivityResult maps the code
 * back to the label and to a SpeechPrefs key. A phrase is stored only when the recognizer returns
 * RESULT_OK with data, the id is one of the four, and the phrase is non-empty and not already used
 * by any command, ignoring case. prefs is set in onCreateView, so every helper needs the view to
 * have been created first.
 */
package com.calnevik.magicpix.camera.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnevik.magicpix.R;
import com.calnevik.magicpix.global.GlobalContext;
import com.calnevik.magicpix.prefs.Preference;
import com.calnevik.magicpix.prefs.SpeechPrefs;
import com.calnevik.magicpix.utils.AlertUtils;
import com.calnevik.magicpix.utils.StringMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SettingsVoiceControlFramgent extends Fragment {
    /**
     * The argument key for the page number this fragment represents.
     */
    public static final String ARG_PAGE = "ARG_PAGE";
    
    /**
     * These ids are also the startActivityForResult request codes and the keys of speechViews.
     * They must stay distinct and each must have a case in getSpeechPrefsKey.
     */
    private static final int SPEECH_SHUTTER_ID = 10; 
    private static final int SPEECH_CAMERA_SWITCH_ID = 11; 
    private static final int SPEECH_VIDEO_MODE_ID = 12; 
    private static final int SPEECH_IMAGE_MODE_ID = 13; 
    
    private Map<Integer, LinearLayout> tabViews = new HashMap<Integer, LinearLayout>();
    /**
     * This map is filled by setSpeechAndClickListener. Its key set is what isValidSpeechInput
     * scans when checking for duplicate phrases.
     */
    private Map<Integer, TextView> speechViews = new HashMap<Integer, TextView>();
    
    private View view;
    private Preference prefs;

    /**
     * Returns a new instance of this fragment for the given page number.
     */
    public static SettingsVoiceControlFramgent newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        SettingsVoiceControlFramgent fragment = new SettingsVoiceControlFramgent();
        fragment.setArguments(args);
        return fragment;
    }
    
    public SettingsVoiceControlFramgent() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        view = inflater.inflate(
        		R.layout.settings_voice_control_fragment, container, false);
        
        prefs = GlobalContext.get(GlobalContext.PREFS);
        
        initSpeechControlTab();
        
        return view;
    }

	private void initSpeechControlTab() {
		// shutter speech
		TextView shutterSpeech = (TextView) view.findViewById(R.id.shutter_speech);
		setSpeechAndClickListener(shutterSpeech, SPEECH_SHUTTER_ID); 
		
		// Camera switch speech
		TextView cameraSwitchSpeech = (TextView) view.findViewById(R.id.camera_switch_speech);
		setSpeechAndClickListener(cameraSwitchSpeech, SPEECH_CAMERA_SWITCH_ID); 
		
		// image mode speech
		TextView imageModeSpeech = (TextView) view.findViewById(R.id.image_mode_speech);
		setSpeechAndClickListener(imageModeSpeech, SPEECH_IMAGE_MODE_ID); 
		
		// video mode speech
		TextView videoModeSpeech = (TextView) view.findViewById(R.id.video_mode_speech);
		setSpeechAndClickListener(videoModeSpeech, SPEECH_VIDEO_MODE_ID); 
	}

	private void setSpeechAndClickListener(TextView speechView, final int id) {
		// The view is registered before the listener is attached, so onActivityResult can later
		// find it by request code.
		speechViews.put(id, speechView);
		SpeechPrefs speechPrefs = prefs.getSpeechPrefs();
		
		String speech = speechPrefs.getSpeech(getSpeechPrefsKey(id));
		updateSpeechText(speechView, speech);
		
		speechView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				promptSpeechInput(id);
			}
		});
	}

	private void updateSpeechText(TextView speechView, String speech) {
		// An empty saved phrase means nothing has been recorded yet, so the placeholder is shown
		// in gray. Otherwise the phrase itself is shown in the menu_background color.
		speechView.setText(speech.isEmpty() ? 
				StringMessages.get(R.string.tap_to_record) : speech);
		speechView.setTextColor(speech.isEmpty() ? getResources().getColor(R.color.gray) : getResources().getColor(R.color.menu_background));
	} 
	
	/**
     * Showing speech input dialog
     * */
    private void promptSpeechInput(int id) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, StringMessages.get(R.string.speech_prompt));
        try {
            // The id comes back as requestCode in onActivityResult. If no activity on the device
            // handles speech recognition, a short toast is shown instead.
            startActivityForResult(intent, id);
        } catch (ActivityNotFoundException a) {
        	AlertUtils.showShortToast(StringMessages.get(R.string.speech_not_supported));
        }
    }
    
    /**
     * Receiving speech input
     * */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

			if (resultCode == Activity.RESULT_OK && data != null) {
			    SpeechPrefs speechPrefs = prefs.getSpeechPrefs();
	            ArrayList<String> result = data
	                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
	            // Only the first candidate from the recognizer's result list is kept.
	            String speech = result.get(0);
	            
	            if (isValidSpeechID(requestCode) && isValidSpeechInput(speech)) {
	            	TextView speechView = speechViews.get(requestCode);
	            	// The label and the stored preference are updated together, so the screen
	            	// matches what was saved.
	            	updateSpeechText(speechView, speech);
	            	speechPrefs.saveSpeech(getSpeechPrefsKey(requestCode), speech);
	            }
			}
    }

	private boolean isValidSpeechID(int id) {
		boolean valid = id == SPEECH_SHUTTER_ID || id == SPEECH_CAMERA_SWITCH_ID ||
				id == SPEECH_IMAGE_MODE_ID || id == SPEECH_VIDEO_MODE_ID;
		return valid;
	}

	private boolean isValidSpeechInput(String speech) {
		boolean valid = (speech != null && !speech.isEmpty());
		if (!valid) return valid;
		
		SpeechPrefs speechPrefs = prefs.getSpeechPrefs();
		// The check covers every registered command, including the one being re-recorded. For
		// example, if shutter is stored as "Cheese", saying "cheese" for shutter again or for any
		// other command is rejected with a toast and nothing is saved.
		for(int id : speechViews.keySet()) {
			String str = speechPrefs.getSpeech(getSpeechPrefsKey(id));
			if (str.equalsIgnoreCase(speech)) {
				AlertUtils.showToast(speech + StringMessages.get(R.string.already_in_use)); 
				return false;
			}
		}
		
		return valid;
	}

	private String getSpeechPrefsKey(int id) {
		// Maps a request id to its SpeechPrefs key. Any other id leaves key null, which is why
		// onActivityResult checks isValidSpeechID before calling this.
		String key = null;
		switch (id) {
    	case SPEECH_SHUTTER_ID:
    		key = "speech.shutter";
    		break;
    	case SPEECH_CAMERA_SWITCH_ID:
    		key = "speech.camera.switch";
    		break;
    	case SPEECH_VIDEO_MODE_ID:
    		key = "speech.video.mode";
    		break;
    	case SPEECH_IMAGE_MODE_ID:
    		key = "speech.image.mode";
    		break;
		}
		return key;
	}
    
    private SettingsScreenActivity getSettingsActivity() {
    	return (SettingsScreenActivity) getActivity();
    }
}

package com.calnevik.magicpix.global;

/**
 * Used for holding values that are used across pages, but should not be persisted.
 */
public class GlobalRunTimeConfig {
	/**
	 * Defaults: speech recognition off and the settings tab id 0. Each new instance starts with
	 * these values.
	 */
	private boolean isSpeechRecognitionOn = false;
	private int settingScreenSelectedTabId = 0;
	
	public boolean isSpeechRecognitionOn(){
		return isSpeechRecognitionOn;
	}
	
	public void saveSpeechRecognitionStatus(boolean isOn){
		this.isSpeechRecognitionOn = isOn;
	}
	
	public int getSettingScreenSelectedTabId(){
		return settingScreenSelectedTabId;
	}
	
	public void saveSettingsScreenSelectedTab(int id){
		this.settingScreenSelectedTabId = id;
	}
}

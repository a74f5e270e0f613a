/*
 * Typed keys for Topics. Publishers and subscribers match on these names, and the key's type fixes
 * the message type.
 */
package com.calnevik.magicpix.topics;

import com.calnevik.magicpix.global.TypedKey;

public class TopicEvents {
	public static final TypedKey<String> WEAR_BUTTON_PRESS = new TypedKey<String>("wear.button.press");

	public static final TypedKey<String> SPEECH_INPUT_EVENT = new TypedKey<String>("speech.input.event");
}

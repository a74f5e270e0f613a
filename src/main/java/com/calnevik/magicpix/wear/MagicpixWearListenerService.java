/*
 * Handles messages that arrive from a paired wearable. When no global Context exists, it launches
 * CalnevikActivity instead of processing the message. Otherwise it acts only if wear support is
 * enabled in preferences. There, the response path shows a one-time tutorial toast, and any other
 * path is published as a WEAR_BUTTON_PRESS event with the path as payload.
 */
package com.calnevik.magicpix.wear;

import android.content.Intent;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.calnevik.magicpix.R;
import com.calnevik.magicpix.common.android.camera.CalnevikActivity;
import com.calnevik.magicpix.global.GlobalContext;
import com.calnevik.magicpix.topics.TopicEvents;
import com.calnevik.magicpix.utils.AlertUtils;
import com.calnevik.magicpix.utils.StringMessages;

public class MagicpixWearListenerService extends WearableListenerService {
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);
        // In this branch the message itself is not handled; only the activity is started.
        if (GlobalContext.getContext() == null) {
            Intent i = new Intent(this, CalnevikActivity.class);
            // Needed to start an activity from a service rather than from an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else if (GlobalContext.get(GlobalContext.PREFS).isWearEnabled()) {
            if ("notification.received.response".equals(messageEvent.getPath())) {
                if (!GlobalContext.get(GlobalContext.PREFS).isWearTutorialShown()) {
                    AlertUtils.showToast(StringMessages.get(R.string.wear_tutorial_text));
                    // The shown flag is recorded right after the toast, so later responses skip
                    // it.
                    GlobalContext.get(GlobalContext.PREFS).onWearTutorialShown();
                }
            } else if (GlobalContext.get(GlobalContext.TOPICS) != null) {
                GlobalContext.get(GlobalContext.TOPICS).publish(TopicEvents.WEAR_BUTTON_PRESS, messageEvent.getPath());
            }
        }
    }
}

// Stand-in for the Flurry analytics agent (com.flurry.android.FlurryAgent): keeps the session
// (started per context, ended when the last context ends it) and writes events and errors to the
// Android log instead of sending them.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private static final Set<Context> sessionContexts = new HashSet<Context>();
    private static String apiKey;
    private static long sessionStart;

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context, String key) {
        if (sessionContexts.isEmpty()) {
            apiKey = key;
            sessionStart = System.currentTimeMillis();
            Log.i(TAG, "session started for key " + apiKey);
        }
        sessionContexts.add(context);
    }

    public static synchronized void onEndSession(Context context) {
        if (sessionContexts.remove(context) && sessionContexts.isEmpty()) {
            Log.i(TAG, "session ended for key " + apiKey + " after " + (System.currentTimeMillis() - sessionStart) + " ms");
        }
    }

    public static synchronized void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "event " + eventId + " " + parameters);
    }

    public static synchronized void onError(String errorId, String message, String errorClass) {
        Log.i(TAG, "error " + errorId + ": " + message + " (" + errorClass + ")");
    }
}

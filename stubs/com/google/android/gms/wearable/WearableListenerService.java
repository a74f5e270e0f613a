// Stand-in for Google Play services' WearableListenerService: a service of the app (declared in
// the manifest with action com.google.android.gms.wearable.BIND_LISTENER) that the in-process
// DataLayer creates and hands messages and data item changes from the paired device, on the data
// layer's thread. The callbacks do nothing unless the app's service overrides them.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    public static final String BIND_LISTENER_INTENT_ACTION = "com.google.android.gms.wearable.BIND_LISTENER";

    /** Gives the service its context, as the system does before onCreate. */
    void attach(Context base) {
        attachBaseContext(base);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }
}

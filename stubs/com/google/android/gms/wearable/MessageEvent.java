// Stand-in for Google Play services' wearable MessageEvent: a message that arrived from the paired
// device.
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();
}

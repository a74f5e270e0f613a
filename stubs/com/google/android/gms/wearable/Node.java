// Stand-in for Google Play services' wearable Node: a paired device of the in-process data layer.
package com.google.android.gms.wearable;

public interface Node {
    String getId();
}

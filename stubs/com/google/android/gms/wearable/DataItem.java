// Stand-in for Google Play services' wearable DataItem: a data item of the data layer, named by
// its Uri (wear://<node>/<path>).
package com.google.android.gms.wearable;

import android.net.Uri;

public interface DataItem {
    Uri getUri();
}

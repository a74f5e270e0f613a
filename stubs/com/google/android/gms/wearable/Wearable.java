// Stand-in for Google Play services' Wearable entry point: the API name and the node, message
// and data APIs, all served by the in-process DataLayer.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {
    public static final Api API = new Api("Wearable.API");

    public static final NodeApi NodeApi = DataLayer.NODE_API;
    public static final MessageApi MessageApi = DataLayer.MESSAGE_API;
    public static final DataApi DataApi = DataLayer.DATA_API;

    private Wearable() {
    }
}

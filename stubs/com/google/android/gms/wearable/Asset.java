// Stand-in for Google Play services' wearable Asset: binary content carried by a data item and read
// back through DataApi.getFdForAsset.
package com.google.android.gms.wearable;

import java.util.Arrays;

public class Asset {
    final byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    public static Asset createFromBytes(byte[] data) {
        return new Asset(data.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Asset && Arrays.equals(data, ((Asset) o).data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}

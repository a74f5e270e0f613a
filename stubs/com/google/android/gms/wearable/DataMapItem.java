// Stand-in for Google Play services' wearable DataMapItem: reads a data item's content as a
// DataMap.
package com.google.android.gms.wearable;

public class DataMapItem {
    private final DataMap dataMap;

    private DataMapItem(DataMap dataMap) {
        this.dataMap = dataMap;
    }

    public static DataMapItem fromDataItem(DataItem dataItem) {
        return new DataMapItem(new DataMap(((DataLayer.Item) dataItem).dataMap));
    }

    public DataMap getDataMap() {
        return dataMap;
    }
}

// Stand-in for Google Play services' PendingResult (com.google.android.gms.common.api): the result
// of a call, taken by blocking (await) or by a callback. The in-process data layer
// (com.google.android.gms.wearable.DataLayer) supplies the implementation.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {

    /** Blocks until the result is there and returns it. */
    public abstract R await();

    /** Hands the result to the callback on the data layer's thread. */
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}

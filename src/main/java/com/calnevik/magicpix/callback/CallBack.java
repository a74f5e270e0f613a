/*
 * Reports an asynchronous outcome: a result object on success and nothing on failure.
 */
package com.calnevik.magicpix.callback;

public interface CallBack {

    void onSuccess(Object result);

    void onFailure();

}

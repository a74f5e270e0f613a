/*
 * Receives the user's answer to a yes/no prompt, as AlertUtils.showYesNoDialog uses it.
 */
package com.calnevik.magicpix.callback;

public interface YesNoCallback {

    void onYes();

    void onNo();
}

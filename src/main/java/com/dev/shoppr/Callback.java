/*
 * Hooks a background request calls on start, result and error.
 */
package com.dev.shoppr;

public interface Callback {
    public void onPreExecute();

    public void onResult(String result);

    public void onError(int errorCode);
}

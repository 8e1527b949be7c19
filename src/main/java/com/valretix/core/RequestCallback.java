/*
 * Callback that ends a request with either result values or an error code and message.
 */
package com.valretix.core;

public interface RequestCallback {

    void onComplete(Object... params);

    void onError(int errorCode, String errorMsg);
}

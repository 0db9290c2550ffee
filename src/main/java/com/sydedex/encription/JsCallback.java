/*
 * Receives one outcome per JsEncryptor call: the result, or the error.
 */
package com.sydedex.encription;

public interface JsCallback {

    void onResult(String result);

    void onError(String errorMessage);
}

/*
 * Encrypts or decrypts text with a key, answering through JsCallback.
 */
package com.sydedex.encription;

public interface JsEncryptorInterface {

    void encrypt(String text, String key, JsCallback callback);

    void decrypt(String text, String key, JsCallback callback);
}

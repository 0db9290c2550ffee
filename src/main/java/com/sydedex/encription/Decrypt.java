/*
 * Asks a JavaScript-backed decryptor to decrypt text with a key, and pushes the result into the
 * activity's message asynchronously through a callback. Nothing happens without a decryptor, and
 * blank results and errors are dropped.
 */
package com.sydedex.encription;

public class Decrypt {

    private final MainActivityInterface mActivity;
    private final JsEncryptorInterface mJsEncryptor;

    public Decrypt(final MainActivityInterface activity, final JsEncryptorInterface jsEncryptor) {

        mActivity = activity;
        mJsEncryptor = jsEncryptor;
    }

    public void decryptAndUpdate(String text, String key) {

        if (mJsEncryptor == null){
            return;
        }

        mJsEncryptor.decrypt(text, key, new JsCallback() {
            @Override
            public void onResult( final String result) {

                // A null, empty or whitespace-only result leaves the current message unchanged.
                if (result != null && !result.trim().isEmpty()) {
                    mActivity.setMessage(result);
                }
            }

            @Override
            public void onError( final String errorMessage) {

            }
        });
    }

}

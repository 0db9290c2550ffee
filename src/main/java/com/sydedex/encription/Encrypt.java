/*
 * Asks a JavaScript-backed encryptor to encrypt text with a key, and hands the callback result to
 * the activity's message. Results and errors are both logged at error level.
 */
package com.sydedex.encription;

import android.util.Log;

public class Encrypt {

   private final MainActivityInterface mActivity;
   private final JsEncryptorInterface mJsEncryptor;

    public Encrypt(final MainActivityInterface activity, final JsEncryptorInterface jsEncryptor) {

        mActivity = activity;
        mJsEncryptor = jsEncryptor;
    }

    public void encryptAndUpdate(String text, String key) {
        if (mJsEncryptor == null){
            return;
        }

        mJsEncryptor.encrypt(text, key, new JsCallback() {
            @Override
            public void onResult( final String result) {
                Log.e("onResult","onResult = "+ result);
                // Unlike the decrypt path, the result is passed on even when it is null or blank.
                mActivity.setMessage(result);
            }

            @Override
            public void onError( final String errorMessage) {
                Log.e("onError","onError = "+ errorMessage);

            }
        });
    }

}

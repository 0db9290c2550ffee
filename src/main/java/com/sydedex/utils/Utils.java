/*
 * Email format check using Android's EMAIL_ADDRESS pattern; a null address is invalid.
 */
package com.sydedex.utils;

import android.util.Patterns;

public class Utils {

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}

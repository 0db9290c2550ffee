/*
 * Sets the language on the shared HippoConfig instance to the given value.
 */
package com.evtavo.flutter

import com.sydedex.HippoConfig

suspend fun configureFlutterEngine7(language: String){
    HippoConfig.getInstance().updateLanguage(language)
}

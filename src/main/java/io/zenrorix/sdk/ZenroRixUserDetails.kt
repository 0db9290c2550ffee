/*
 * Holds the user fields for the init request body, each mapped by Gson to its lowercase wire name.
 */
package io.zenrorix.sdk

import com.google.gson.annotations.SerializedName

data class ZenroRixUserDetails(
    @SerializedName("firstname") val firstName: String,
    @SerializedName("lastname") val lastName: String,
    @SerializedName("emailid") private val _email: String,
    @SerializedName("phonenumber") val phone: String,
    @SerializedName("storeid") val storeId: String,
    @SerializedName("surveynow") val surveyNow: Boolean = true,
    @SerializedName("languagecode") val languageCode: String = "en"
) {
    /**
     * Lowercases only when read; Gson serializes the private field, so the request keeps the
     * original casing.
     */
    val email: String
        get() = _email.lowercase()
}

/*
 * Survey-start request body; Gson writes each field under its lowercase annotated key, such as
 * storeid.
 */
package io.zenrorix.sdk

import com.google.gson.annotations.SerializedName

data class SurveyPayload(
    @SerializedName("storeid") val storeId: String,
    @SerializedName("emailid") val emailId: String,
    @SerializedName("campaignid") val campaignId: Int,
    @SerializedName("uniqueid") val uniqueId: String
)

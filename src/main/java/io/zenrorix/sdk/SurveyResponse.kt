/*
 * Survey-start reply parsed by Gson; its nullable fields may be absent, and SurveyAPI logs a null
 * activityId as -1.
 */
package io.zenrorix.sdk

import com.google.gson.annotations.SerializedName

data class SurveyResponse(
    @SerializedName("activityid") val activityId: Int?,
    val success: Boolean,
    @SerializedName("statuscode") val statusCode: Int?,
    val message: String?
)

/*
 * Survey submit reply stored by submitSurvey, with all fields nullable and the JSON keys
 * activityid and statuscode renamed.
 */
package io.zenrorix.sdk

import com.google.gson.annotations.SerializedName

data class SubmitSurveyResponse(
    val success: Boolean?,
    @SerializedName("activityid") val activityId: String?,
    @SerializedName("statuscode") val statusCode: Int?,
    val message: String?
)

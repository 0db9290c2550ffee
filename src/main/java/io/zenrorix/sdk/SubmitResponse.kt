/*
 * Reply with a success flag and message, where the JSON key statuscode maps to statusCode.
 */
package io.zenrorix.sdk

import com.google.gson.annotations.SerializedName

data class SubmitResponse(
    val success: Boolean,
    val message: String?,
    @SerializedName("statuscode") val statusCode: Int?
)

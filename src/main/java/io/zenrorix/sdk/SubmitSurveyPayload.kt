/*
 * Survey body built by submitSurvey, where the score is text and feedback may be null.
 */
package io.zenrorix.sdk

data class SubmitSurveyPayload(
    val storeid: String,
    val emailid: String,
    val campaignid: Int,
    val uniqueid: String,
    val score: String,
    val feedback: String?
)

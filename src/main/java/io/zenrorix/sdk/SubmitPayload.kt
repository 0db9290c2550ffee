/*
 * Score record linking store, email, campaign, activity id and unique id.
 */
package io.zenrorix.sdk

data class SubmitPayload(
    val storeid: String,
    val emailid: String,
    val campaignid: Int,
    val activityid: String,
    val score: String,
    val uniqueid: String
)

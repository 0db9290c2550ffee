/*
 * Sends a survey score and optional feedback to the backend on the IO dispatcher, returning a
 * Result instead of throwing. Credentials, user details, campaign id and unique id are read from
 * GrowthConfig, and a successful response with a body is saved back there before being returned.
 */
package io.zenrorix.sdk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SubmitAPI {
    suspend fun submitSurvey(score: Int, feedback: String?): Result<SubmitSurveyResponse> = withContext(Dispatchers.IO) {
        try {
            // Missing credentials fail without any network call.
            val appKey = GrowthConfig.appKey
                ?: return@withContext Result.failure(Exception("SDK not initialized: Missing AppKey"))
            val authToken = GrowthConfig.authToken
                ?: return@withContext Result.failure(Exception("SDK not initialized: Missing AuthToken"))

            val payload = SubmitSurveyPayload(
                storeid = GrowthConfig.userDetails?.storeId ?: "",
                emailid = GrowthConfig.userDetails?.email ?: "",
                campaignid = GrowthConfig.initResponse?.campaignid ?: 0,
                uniqueid = GrowthConfig.uniqueId,
                score = score.toString(),
                feedback = feedback
            )

            val response = NetworkClient.apiService.submitScore(appKey, authToken, payload)
            
            if (response.isSuccessful && response.body() != null) {
                val submitSurveyResponse = response.body()!!
                GrowthConfig.saveSubmitSurveyResponse(submitSurveyResponse)
                Result.success(submitSurveyResponse)
            } else {
                Result.failure(Exception("Submit failed with code: ${response.code()}"))
            }
        } catch (e: Exception) {
            // Exceptions from the request are returned as failures rather than rethrown.
            Result.failure(e)
        }
    }
}

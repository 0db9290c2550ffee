/*
 * Starts a survey on the IO dispatcher using credentials and user data held in GrowthConfig, and
 * saves a successful response back there. Every failure, including thrown exceptions, is returned
 * as Result.failure rather than thrown.
 */
package io.zenrorix.sdk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object SurveyAPI {

    suspend fun startSurvey(): Result<SurveyResponse> = withContext(Dispatchers.IO) {
        return@withContext try {
            // A missing key or token returns a failure before any payload is built or request is
            // sent.
            val appKey = GrowthConfig.appKey ?: return@withContext Result.failure(Exception("SDK not initialized properly: Missing AppKey"))
            val authToken = GrowthConfig.authToken ?: return@withContext Result.failure(Exception("SDK not initialized properly: Missing AuthToken"))
            
            // If the user details or init response are absent, the fields fall back to empty
            // strings and campaign id 0.
            val payload = SurveyPayload(
                storeId = GrowthConfig.userDetails?.storeId ?: "",
                emailId = GrowthConfig.userDetails?.email ?: "",
                campaignId = GrowthConfig.initResponse?.campaignid ?: 0,
                uniqueId = GrowthConfig.uniqueId
            )

            val response = NetworkClient.apiService.startSurvey(appKey, authToken, payload)
            // A success status with no body still counts as a failure.
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                GrowthConfig.saveSurveyResponse(body)
                println("✅ Survey saved. Activity ID: ${body.activityId ?: -1}")
                Result.success(body)
            } else {
                Result.failure(Exception("Survey failed with code: ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}

/*
 * Sends the stored app key and the given user details to the check endpoint on the IO dispatcher
 * and wraps the outcome in a Result. On a 2xx response it stores the x-gsauthtoken header as
 * GrowthConfig.authToken, publishes the body as InitResponseDataModel.shared and persists it.
 * Every failure, including a thrown exception, comes back as Result.failure rather than
 * propagating.
 */
package io.zenrorix.sdk

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object InitAPI {
    suspend fun initializeSDK(user: ZenroRixUserDetails): Result<InitResponseDataModel> {
        return withContext(Dispatchers.IO) {
            try {
                // Check API Key
                val appKey = GrowthConfig.appKey
                // A missing key returns before any network call, so userDetails is left unchanged.
                if (appKey == null) {
                    return@withContext Result.failure(Exception("App Key is null"))
                }

                // Perform Network Call
                val response = NetworkClient.apiService.check(appKey, user)

                // Save user details (whatever the response status)
                GrowthConfig.userDetails = user

                // Only 2xx counts; a 404, for example, yields "Server Error: 404".
                if (response.isSuccessful) {
                    // Handle Header (The 'x-gsauthtoken')
                    val newToken = response.headers().get("x-gsauthtoken")
                    // With no header, any earlier authToken is kept.
                    if (newToken != null) {
                        GrowthConfig.authToken = newToken
                        Log.d("InitAPI", "Auth Token saved")
                    }

                    // Handle Body
                    val body = response.body()
                    if (body != null) {
                        Log.d("initresponse", body.toString())
                        // shared is set before persisting, so if saveInitResponse throws, memory
                        // already holds the new body while the catch reports failure.
                        InitResponseDataModel.shared = body
                        // Persist to SharedPreferences
                        GrowthConfig.saveInitResponse(body)
                        Result.success(body)
                    } else {
                        // A 2xx with an empty body still fails, though the header token is already
                        // saved.
                        Result.failure(Exception("Response body is null"))
                    }
                } else {
                    // Handle 401, 403 etc.
                    Result.failure(Exception("Server Error: ${response.code()}"))
                }
            } catch (e: Exception) {
                // Handle Timeout or No Internet
                Result.failure(e)
            }
        }
    }
}

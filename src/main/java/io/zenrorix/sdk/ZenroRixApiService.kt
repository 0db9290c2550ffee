/*
 * Declares Retrofit endpoints for the three SDK calls. Each is a suspending POST whose path is an
 * APIConfig path followed by the app key. All three send the same fixed JSON and origin headers,
 * and only startSurvey and submitScore add the x-gsauthtoken header. Callers receive the raw
 * Response, so they must check status codes themselves.
 */
package io.zenrorix.sdk

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

internal interface ZenroRixApiService {

    @Headers(
        "Content-Type: application/json",
        "Origin: https://app.zenrorix.io",
        "Referer: https://app.zenrorix.io/",
        "Accept: */*"
    )
    /**
     * For example, app key abc resolves to web/v2_0/check/abc, relative to the base URL.
     */
    @POST("${APIConfig.Path.CHECK}{appKey}")
    suspend fun check(
        @Path("appKey") appKey: String,
        @Body payload: ZenroRixUserDetails
    ): Response<InitResponseDataModel>

    @Headers(
        "Content-Type: application/json",
        "Origin: https://app.zenrorix.io",
        "Referer: https://app.zenrorix.io/",
        "Accept: */*"
    )
    @POST("${APIConfig.Path.START_SURVEY}{appKey}")
    suspend fun startSurvey(
        @Path("appKey") appKey: String,
        @Header("x-gsauthtoken") authToken: String,
        @Body payload: SurveyPayload
    ): Response<SurveyResponse>

    @Headers(
        "Content-Type: application/json",
        "Origin: https://app.zenrorix.io",
        "Referer: https://app.zenrorix.io/",
        "Accept: */*"
    )
    @POST("${APIConfig.Path.SUBMIT_SCORE}{appKey}")
    suspend fun submitScore(
        @Path("appKey") appKey: String,
        @Header("x-gsauthtoken") authToken: String,
        @Body payload: SubmitSurveyPayload
    ): Response<SubmitSurveyResponse>
}

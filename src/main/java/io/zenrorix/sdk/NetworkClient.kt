package io.zenrorix.sdk

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * One OkHttp client and one Retrofit instance are built on first access to this object and shared
 * by every call. Logging at BODY level writes request and response bodies to Logcat; only the
 * x-gsauthtoken header value is masked.
 */
object NetworkClient {

    // Create the Logging Interceptor
    // It will print request headers, body, and response to Logcat
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        // Level.BODY shows headers, URL, and JSON body
        // Level.HEADERS only shows URL and Headers
        // Level.NONE disables logging
        level = HttpLoggingInterceptor.Level.BODY
        // Keep the auth token out of the logs
        redactHeader("x-gsauthtoken")
    }

    // Build the OkHttp Client
    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(loggingInterceptor)
        .build()

    // Build Retrofit
    // Connects the URL + The Engine (OkHttp) + The Parser (Gson)
    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(System.getProperty("zenrorix.base.url") ?: "https://web.sdk-service.example/")
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    // Expose the API Interface
    // Other files will use this: "NetworkClient.apiService.check(...)"
    internal val apiService: ZenroRixApiService = retrofit.create(ZenroRixApiService::class.java)
}

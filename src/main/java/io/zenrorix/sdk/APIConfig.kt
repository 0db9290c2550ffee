/*
 * Base URL and endpoint paths; the API service appends the app key to each path.
 */
package io.zenrorix.sdk

internal object APIConfig {
    const val BASE_URL = "https://web.zenrorix.io/"

    object Path {
        const val CHECK = "web/v2_0/check/"
        const val START_SURVEY = "web/v1_0/survey/"
        const val SUBMIT_SCORE = "web/v1_0/submit/"
    }
}

/*
 * Serves as the SDK's public entry point: a singleton holding the app key, auth token, user
 * details and the last stored API responses. growthInit builds a user-details payload and runs the
 * init call. startSurvey runs the survey call, shows the score popup, submits the chosen score and
 * then shows an alert whose text depends on the outcome. Network work runs in coroutines on the
 * main dispatcher, and results reach callers through callbacks. Stored responses are replaced only
 * through the internal save helpers.
 */
package io.zenrorix.sdk

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// MARK: - Core SDK Object
object GrowthConfig {
    var appKey: String? = null
    var authToken: String? = null
    /**
     * Generated once, when the object first loads in the process, so it differs after each app
     * restart.
     */
    val uniqueId: String = java.util.UUID.randomUUID().toString()
    var userDetails: ZenroRixUserDetails? = null

    // Stored API Responses
    var initResponse: InitResponseDataModel? = null
        private set
    var surveyResponse: SurveyResponse? = null
        private set
    var submitSurveyResponse: SubmitSurveyResponse? = null
        private set

    /**
     * Internal helper to store responses
     */
    internal fun saveInitResponse(response: InitResponseDataModel) {
        initResponse = response
    }

    internal fun saveSurveyResponse(response: SurveyResponse) {
        surveyResponse = response
    }

    internal fun saveSubmitSurveyResponse(response: SubmitSurveyResponse) {
        submitSurveyResponse = response
    }

    /**
     * Show the score popup and call the callback with selected score.
     */
    fun showScorePopup(activity: android.app.Activity, onScoreSelected: (Int, String) -> Unit) {
        // For any other Activity type nothing is shown and the callback never fires, so the
        // startSurvey chain stops here without notice.
        if (activity is androidx.appcompat.app.AppCompatActivity) {
            val dialog = ScorePopupDialogFragment()
            dialog.didSelectScore = onScoreSelected
            dialog.show(activity.supportFragmentManager, "ScorePopup")
        }
    }

    /**
     * Initialize ZenroRix SDK
     */
    fun growthInit(
        activity: android.app.Activity,
        firstName: String?,
        lastName: String?,
        storeId: String?,
        email: String?,
        phone: String?,
        isSurveyNow: Boolean,
        languageCode: String,
        onComplete: (Result<InitResponseDataModel>) -> Unit
    ) {
        // Null arguments become empty strings, so the payload always carries every field.
        val details = ZenroRixUserDetails(
            firstName = firstName ?: "",
            lastName = lastName ?: "",
            _email = email ?: "",
            phone = phone ?: "",
            storeId = storeId ?: "",
            surveyNow = isSurveyNow,
            languageCode = languageCode
        )

        // Each call creates a fresh Main-dispatcher scope, so execution resumes on the main thread
        // after the suspending call.
        CoroutineScope(Dispatchers.Main).launch {
            val result = InitAPI.initializeSDK(details)
            // The caller is notified before logging, on both success and failure.
            onComplete(result)
            result.onSuccess {
                Log.d("ZenroRix", "Init Success: $it")
            }.onFailure { error ->
                Log.e("ZenroRix", "Init Failed: ${error.message}")
                 // On failure the user also sees an alert, in addition to the callback.
                 showSuccessAlert(activity, "Zenrorix Init Failed: ${error.message}")
            }
        }
    }

    fun startSurvey(activity: android.app.Activity) {
         CoroutineScope(Dispatchers.Main).launch {
            // The popup appears only if the survey call succeeds; the submit result then chooses
            // the alert heading.
            SurveyAPI.startSurvey().onSuccess { response ->
                showScorePopup(activity) { score, history ->
                    submitSurvey(activity, score, history) { success ->
                        val heading = if (success) {
                            // Falls back to "Success" when no init response is stored or it has no
                            // thank-you entries.
                            initResponse?.nps?.thankyou?.firstOrNull()?.heading ?: "Success"
                        } else {
                            // Uses the message of the stored submit response if there is one,
                            // otherwise "Failed".
                            submitSurveyResponse?.message ?: "Failed"
                        }
                        showSuccessAlert(activity, heading)
                    }
                }
            }.onFailure {
                showSuccessAlert(activity, "Failed to start survey: ${it.message}")
            }
         }
    }

    fun submitSurvey(
        activity: android.app.Activity,
        score: Int?,
        feedback: String?,
        completion: (Boolean) -> Unit
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            // A null score is sent as 0, while the feedback is passed through even when null.
            SubmitAPI.submitSurvey(score ?: 0, feedback).onSuccess { response ->
                completion(true)
            }.onFailure {
                completion(false)
            }
        }
    }

    private fun showSuccessAlert(activity: android.app.Activity, message: String) {
        // Posting to the UI thread lets the dialog be built safely even when the caller is on
        // another thread.
        activity.runOnUiThread {
            android.app.AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show()
        }
    }
}

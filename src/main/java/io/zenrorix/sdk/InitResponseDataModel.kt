/*
 * Gson maps the init response JSON onto these classes through their @SerializedName keys; every
 * field except success is nullable, so a missing key arrives as null. The companion's shared slot
 * holds the most recently assigned response. NPS carries the survey text, scale labels, button
 * styling and thank-you entries. Its displayQuestion getter cleans the raw question with decodeUrl
 * before display.
 */
package io.zenrorix.sdk

import com.google.gson.annotations.SerializedName
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/**
 * URLDecoder turns "+" into a space and "%xx" sequences into UTF-8 characters, so
 * "How%20likely+are" becomes "How likely are"; malformed input such as a lone "%" throws
 * IllegalArgumentException, and the catch returns the string unchanged.
 */
fun String.decodeUrl(): String {
    return try {
        URLDecoder.decode(this, StandardCharsets.UTF_8.toString())
    } catch (e: Exception) {
        this
    }
}

data class InitResponseDataModel(
    @SerializedName("success") val success: Boolean,
    @SerializedName("statuscode") val statuscode: Int?,
    @SerializedName("message") val message: String?,

    @SerializedName("accountid") val accountid: Int?,
    @SerializedName("brandname") val brandname: String?,

    @SerializedName("contactid") val contactid: Int?,
    @SerializedName("referralcode") val referralcode: String?,
    @SerializedName("referrallink") val referrallink: String?,
    @SerializedName("firstname") val firstname: String?,
    @SerializedName("lastname") val lastname: String?,

    @SerializedName("campaignid") val campaignid: Int?,
    @SerializedName("iseligible") val iseligible: Boolean?,
    @SerializedName("isexistinguser") val isexistinguser: Boolean?,
    @SerializedName("hasreferrer") val hasreferrer: Boolean?,

    @SerializedName("nps") val nps: NPS?,
    @SerializedName("referral") val referral: Referral?
) {
    companion object {
        /**
         * Starts as null; InitAPI assigns it after a successful init.
         */
        var shared: InitResponseDataModel? = null
    }

    /**
     * With no fields, a JSON "referral" object parses into an empty instance.
     */
    class Referral

    /**
     * The raw question stays private so callers read it only through the decoded displayQuestion.
     */
    data class NPS(
        @SerializedName("displayquestion") private val _displayquestion: String?,
        @SerializedName("feedbackquestion") val feedbackquestion: String?,
        @SerializedName("feedbackplaceholder") val feedbackplaceholder: String?,
        @SerializedName("scaletags") val scaletags: ScaleTags?,

        @SerializedName("submitbutton") val submitbutton: String?,
        @SerializedName("cancelbutton") val cancelbutton: String?,
        @SerializedName("buttoncolor") val buttoncolor: String?,
        @SerializedName("buttonstyle") val buttonstyle: String?,
        @SerializedName("buttonshape") val buttonshape: String?,

        @SerializedName("brandname") val brandname: String?,
        @SerializedName("thankyou") val thankyou: List<ThankYou>?
    ) {
        // URL-decoded question with its first letter capitalized
        val displayQuestion: String?
            get() {
                // "how%20likely" becomes "how likely", then "How likely"; a null question stays
                // null, an empty one stays empty, and a first character that is not lowercase is
                // kept as is.
                return this._displayquestion?.decodeUrl()?.replaceFirstChar {
                    if (it.isLowerCase()) it.titlecase() else it.toString()
                }
            }

        data class ScaleTags(
            @SerializedName("likely") val likely: String?,
            @SerializedName("notlikely") val notlikely: String?
        )

        data class ThankYou(
            @SerializedName("category") val category: String?,
            @SerializedName("heading") val heading: String?,
            @SerializedName("message") val message: String?,
            @SerializedName("buttontext") val buttontext: String?,
            @SerializedName("buttonlink") val buttonlink: String?
        )
    }
}

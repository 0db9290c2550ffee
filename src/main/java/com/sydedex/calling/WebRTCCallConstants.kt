/*
 * Call payload keys sit in the companion object, so they read like static fields. Each of the two
 * enums has a single value.
 */
package com.sydedex.calling

// Keys and types of the call payloads.
class WebRTCCallConstants {
    companion object {
        val CALL_TYPE = "call_type"
        val DEVICE_PAYLOAD = "device_payload"
        val FULL_NAME = "full_name"
        val VIDEO_CALL_TYPE = "video_call_type"
        val USER_THUMBNAIL_IMAGE = "user_thumbnail_image"
    }

    enum class VideoCallType { REJECT_GROUP_CALL }

    enum class AcitivityLaunchState { OTHER }
}

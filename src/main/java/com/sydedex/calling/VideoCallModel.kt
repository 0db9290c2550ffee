package com.sydedex.calling

// An incoming call, as shown by PushReceiver.
data class VideoCallModel(
    val channelId: Long,
    val userThumbnailImage: String,
    val fullName: String,
    val userId: Long,
    val otherUserId: Long,
    val channelName: String,
    val turnApiKey: String,
    val turnUserName: String,
    val turnCredential: String,
    val stunServers: ArrayList<String>,
    val turnServers: ArrayList<String>,
    val activityLaunchState: String,
    val muid: String,
    val callType: String,
    val inviteLink: String,
    val jitsiUrl: String,
    val groupName: String,
    val transactionId: String,
    val signalUniqueId: String,
    val isGroupCall: Boolean,
    val isVideo: Boolean,
    val isAudio: Boolean,
    val authToken: String
)

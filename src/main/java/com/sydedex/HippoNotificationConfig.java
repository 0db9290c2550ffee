/*
 * Routes a tapped SDK push to a screen and reports that the push was opened. The channel id is
 * read from the push data and the JSON body from dataMessage or message. The JSON, with the
 * channel id added, is stored with the current time and also handed to AdvanceSpecService. The
 * target screen is then chosen: an announcement push wins over a valid channel id, and with
 * neither, or with empty data, the conversation list titled "Support" opens.
 */
package com.sydedex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sydedex.activity.CampaignActivity;
import com.sydedex.activity.FuguChannelsActivity;
import com.sydedex.activity.FuguChatActivity;
import com.sydedex.database.CommonData;
import com.sydedex.model.AdvanceSpecInfoModel;
import com.sydedex.service.AdvanceSpecService;

import org.json.JSONObject;

public class HippoNotificationConfig {

    /**
     * Opens what a tapped SDK push points at: the announcements for an announcement push, the chat
     * of its channel_id, else the conversation list. A push with data also starts the session timer
     * and reports that the app was opened through it.
     */
    public static void handleHippoPushNotification(Context context, Bundle data) {
        Intent intent = new Intent(context, FuguChannelsActivity.class).putExtra("title", "Support");
        if (data != null && !data.isEmpty()) {
            // A missing, blank or non-numeric id becomes -1, so the test below skips the chat.
            long channelId = parseChannelId(data.getString("channel_id"));
            // dataMessage is used first, then message, then "".
            String message = data.getString("dataMessage", data.getString("message", ""));
            JSONObject json;
            try {
                // Text that is not JSON becomes an empty object, so the report is still sent.
                json = new JSONObject(message);
            } catch (Exception e) {
                json = new JSONObject();
            }
            try {
                // The report names the channel
                if (!json.has("channel_id") && channelId > 0) json.put("channel_id", channelId);
            } catch (Exception ignored) {
            }
            CommonData.saveAdvanceSpecData(new AdvanceSpecInfoModel(System.currentTimeMillis(), json.toString()));
            // startForegroundService requires the service to call startForeground soon after it
            // starts.
            context.startForegroundService(new Intent(context, AdvanceSpecService.class)
                    .putExtra("messageJson", json.toString())
                    .putExtra("isSeenStatus", true));

            if (data.getBoolean("is_announcement_push", false)) {
                intent = new Intent(context, CampaignActivity.class);
            } else if (channelId > 0) {
                intent = new Intent(context, FuguChatActivity.class).putExtra("channel_id", channelId);
            }
        }
        // Starting from a non-activity context, such as a service, needs a new task.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static long parseChannelId(String channelId) {
        try {
            // For example, " 42 " becomes 42, "abc" becomes -1, and "0" becomes 0, which still
            // fails the > 0 test.
            return TextUtils.isEmpty(channelId) ? -1 : Long.parseLong(channelId.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}

/*
 * Keeps the SDK's settings in one private SharedPreferences file, reached through HippoConfig's
 * context on every call. Strings go through getString and putString. Objects pass through one
 * shared Gson to and from JSON strings, and a null object removes its key. Writes use apply, so
 * the new values can be read at once and reach disk later. Most getters return null when a key is
 * missing; the unread list, colour config, server URL and NOTP timestamp have defaults instead.
 */
package com.sydedex.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sydedex.HippoColorConfig;
import com.sydedex.HippoConfig;
import com.sydedex.HippoTicketAttribute;
import com.sydedex.model.AdvanceSpecInfoModel;
import com.sydedex.model.UserResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * The SDK's stored state, in its SharedPreferences; objects are kept as Gson JSON. Before the SDK
 * holds a context nothing is stored and the getters give their defaults.
 */
public class CommonData {

    /**
     * The one file that every key here lives in; clearData empties all of it.
     */
    private static final String PREFS = "hippo_sdk_prefs";
    private static final String DEFAULT_SERVER_URL = "https://api.example";
    private static final Gson gson = new Gson();

    private static SharedPreferences prefs() {
        Context context = HippoConfig.getInstance().getContext();
        // Returns null while HippoConfig has no context; every caller treats that as "nothing
        // stored".
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String getString(String key) {
        SharedPreferences prefs = prefs();
        // The null default keeps a missing key apart from any stored value.
        return prefs == null ? null : prefs.getString(key, null);
    }

    private static void putString(String key, String value) {
        SharedPreferences prefs = prefs();
        // apply updates the in-memory values now and writes to disk in the background.
        if (prefs != null) prefs.edit().putString(key, value).apply();
    }

    private static <T> T getObject(String key, Type type) {
        String json = getString(key);
        // Taking a Type rather than a Class lets generic lists be read, as getUnreadChannels does
        // with a TypeToken.
        return json == null ? null : gson.fromJson(json, type);
    }

    private static void putObject(String key, Object value) {
        // Putting a null string on a SharedPreferences editor removes the key, so a later
        // getObject returns null.
        putString(key, value == null ? null : gson.toJson(value));
    }

    /** The run/test setting hippo.server.url wins over the stored URL. */
    public static String getServerUrl() {
        // Lookup order is the system property, then the stored value, then the default; an empty
        // value at any step falls through to the next.
        String url = System.getProperty("hippo.server.url");
        if (TextUtils.isEmpty(url)) url = getString("server_url");
        return TextUtils.isEmpty(url) ? DEFAULT_SERVER_URL : url;
    }

    public static void setServerUrl(String url) {
        putString("server_url", url);
    }

    public static String getProvider() {
        // Builds the name from the app's package, so a package p gives "p.provider".
        return HippoConfig.getInstance().getContext().getPackageName() + ".provider";
    }

    public static UserResponse getUserDetails() {
        return getObject("user_details", UserResponse.class);
    }

    public static void saveUserDetails(UserResponse userResponse) {
        putObject("user_details", userResponse);
    }

    public static String getAppKey() {
        return getString("app_key");
    }

    public static void saveAppKey(String appKey) {
        putString("app_key", appKey);
    }

    public static void saveAppType(String appType) {
        putString("app_type", appType);
    }

    public static void saveUserUniqueKey(String userUniqueKey) {
        putString("user_unique_key", userUniqueKey);
    }

    public static void saveDeviceToken(String deviceToken) {
        putString("device_token", deviceToken);
    }

    public static String getLanguage() {
        return getString("language");
    }

    public static void saveLanguage(String language) {
        putString("language", language);
    }

    /** Channels with an unread push, from updatePushData. */
    public static ArrayList<String> getUnreadChannels() {
        // The anonymous TypeToken subclass keeps the ArrayList<String> type for Gson. A missing
        // key gives a new empty list, which callers can change and save back.
        ArrayList<String> channels = getObject("unread_channels", new TypeToken<ArrayList<String>>() {}.getType());
        return channels == null ? new ArrayList<>() : channels;
    }

    public static void saveUnreadChannels(ArrayList<String> channelIds) {
        putObject("unread_channels", channelIds);
    }

    public static HippoColorConfig getColorConfig() {
        HippoColorConfig config = getObject("color_config", HippoColorConfig.class);
        // Falls back to a new default config when none is stored.
        return config == null ? new HippoColorConfig() : config;
    }

    public static AdvanceSpecInfoModel getAdvanceSpecData() {
        return getObject("advance_spec", AdvanceSpecInfoModel.class);
    }

    public static void saveAdvanceSpecData(AdvanceSpecInfoModel model) {
        putObject("advance_spec", model);
    }

    /** When a NOTP login was launched; 0 when none is pending. */
    public static long getNotpPendingTimestamp() {
        SharedPreferences prefs = prefs();
        // Stored as a long under its own key, apart from the string values; 0 means no login is
        // pending.
        return prefs == null ? 0 : prefs.getLong("notp_pending", 0);
    }

    public static void saveNotpPendingTimestamp(long timestamp) {
        SharedPreferences prefs = prefs();
        if (prefs != null) prefs.edit().putLong("notp_pending", timestamp).apply();
    }

    public static void clearNotpPendingTimestamp() {
        SharedPreferences prefs = prefs();
        // Removing the key makes the getter return 0 again.
        if (prefs != null) prefs.edit().remove("notp_pending").apply();
    }

    public static String getSessionId() {
        return getString("session_id");
    }

    public static void saveSessionId(String sessionId) {
        putString("session_id", sessionId);
    }

    public static HippoTicketAttribute getTicketAttributes() {
        return getObject("ticket_attributes", HippoTicketAttribute.class);
    }

    public static void saveTicketAttribute(HippoTicketAttribute attribute) {
        putObject("ticket_attributes", attribute);
    }

    /** Path of the last camera capture. */
    public static String getTime() {
        return getString("time");
    }

    public static String getImageMuid() {
        return getString("image_muid");
    }

    public static void clearData() {
        SharedPreferences prefs = prefs();
        // Removes every key, including the server URL, user details, unread channels and session
        // id.
        if (prefs != null) prefs.edit().clear().apply();
    }
}

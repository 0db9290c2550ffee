package com.sydedex.retrofit;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializer;
import com.sydedex.database.CommonData;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One Retrofit on the chat server URL, built again when that URL changes.
 */
public class RestClient {

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();
    private static String baseUrl;
    private static ApiInterface apiInterface;

    public static synchronized ApiInterface getApiInterface() {
        String url = CommonData.getServerUrl();
        if (!url.endsWith("/")) url += "/";
        if (apiInterface == null || !url.equals(baseUrl)) {
            // org.json values in a body go out as the JSON they hold
            JsonSerializer<Object> orgJson = (src, type, context) -> JsonParser.parseString(src.toString());
            GsonBuilder gsonBuilder = new GsonBuilder()
                    .registerTypeHierarchyAdapter(JSONObject.class, orgJson)
                    .registerTypeHierarchyAdapter(JSONArray.class, orgJson);
            Handler main = new Handler(Looper.getMainLooper());
            apiInterface = new Retrofit.Builder()
                    .baseUrl(url)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))
                    // Callbacks run on the main thread, which the screens they touch need
                    .callbackExecutor(main::post)
                    .build()
                    .create(ApiInterface.class);
            baseUrl = url;
        }
        return apiInterface;
    }
}

/*
 * Declares the chat server endpoints as Retrofit calls. Each one is a POST whose path is resolved
 * against the base URL that RestClient sets. Most of them take a HashMap, which the Gson converter
 * writes out as the JSON body, so keys and values go out as given and org.json values inside the
 * map are written as the JSON they hold. uploadFile instead sends a multipart form: one file part
 * and named text parts.
 */
package com.sydedex.retrofit;

import com.sydedex.model.AnnouncementResponse;
import com.sydedex.model.ConversationListResponse;
import com.sydedex.model.CreateConversationResponse;
import com.sydedex.model.GroupPriorityResponse;
import com.sydedex.model.MessagesResponse;
import com.sydedex.model.OTPBaseResponse;
import com.sydedex.model.OtpStatusResponse;
import com.sydedex.model.UploadResponse;
import com.sydedex.model.UserResponse;

import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

public interface ApiInterface {

    @POST("api/users/putUserDetails")
    Call<UserResponse> putUserDetails(@Body HashMap<String, Object> map);

    @POST("api/conversation/createConversation")
    Call<CreateConversationResponse> createConversation(@Body HashMap<String, Object> map);

    @POST("api/conversation/getConversations")
    Call<ConversationListResponse> getConversations(@Body HashMap<String, Object> map);

    @POST("api/conversation/getMessages")
    Call<MessagesResponse> getMessages(@Body HashMap<String, Object> map);

    @POST("api/broadcast/getAnnouncements")
    Call<AnnouncementResponse> getAnnouncements(@Body HashMap<String, Object> map);

    // Fetches groups and priorities, or creates a ticket with is_create_ticket=1
    @POST("api/tickets/createTicket")
    Call<GroupPriorityResponse> getTicket(@Body HashMap<String, Object> map);

    /**
     * The MultipartBody.Part carries its own form name and file name. Each PartMap key becomes a
     * part name, as with app_secret_key and file_type in the upload service.
     */
    @Multipart
    @POST("api/conversation/uploadFile")
    Call<UploadResponse> uploadFile(@Part MultipartBody.Part file, @PartMap HashMap<String, RequestBody> fields);

    /**
     * CommonResponse has no getters, so a caller of this endpoint learns only whether it
     * succeeded.
     */
    @POST("api/apps/advanceSpec")
    Call<CommonResponse> advanceSpecApi(@Body HashMap<String, Object> map);

    @POST("api/notp/getSessionId")
    Call<OTPBaseResponse> getSessionId(@Body HashMap<String, Object> map);

    @POST("api/notp/updateOtpStatus")
    Call<OtpStatusResponse> updateOtpStatus(@Body HashMap<String, Object> map);
}

/*
 * Retrofit builds each call from these declarations; every POST is form-encoded. The device-scoped
 * calls send a device id and the API key as the androidId and key fields. Every POST returns the
 * shared ApiResponse envelope; latest-version is a plain GET returning AppUpdate.
 */
package com.mibeto.sms.models;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * The gateway server's endpoints, relative to the server URL the user logged in to.
 */
public interface ApiService {

    @FormUrlEncoded
    @POST("services/login.php")
    Call<ApiResponse> login(@Field("androidId") String deviceId, @Field("key") String key,
                            @Field("token") String token);

    @FormUrlEncoded
    @POST("services/logout.php")
    Call<ApiResponse> logout(@Field("androidId") String deviceId, @Field("key") String key);

    @FormUrlEncoded
    @POST("services/get-pending.php")
    Call<ApiResponse> getPending(@Field("androidId") String deviceId, @Field("key") String key);

    @FormUrlEncoded
    @POST("services/update-messages.php")
    Call<ApiResponse> updateMessages(@Field("messages") String messages);

    @FormUrlEncoded
    @POST("services/update-ussd.php")
    Call<ApiResponse> updateUssdRequest(@Field("ussdId") Integer ussdId, @Field("response") String response,
                                        @Field("failureCode") Integer failureCode);

    @GET("services/latest-version.php")
    Call<AppUpdate> getLatestVersion();
}

/*
 * Retrofit call to the fallback license server's root path, passing the code and url as query
 * parameters.
 */
package com.mibeto.sms.models;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

public interface FallbackLicenseApi {

    @GET("/")
    Call<License> fetchLicense(
            @Header("Authorization") String auth,
            @Query("code") String code,
            @Query("url") String url
    );
}

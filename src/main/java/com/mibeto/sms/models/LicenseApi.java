/*
 * Retrofit call to the main license server; unlike FallbackLicenseApi the code goes into the path,
 * and the interface is package-private.
 */
package com.mibeto.sms.models;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

interface LicenseApi {

    @GET("api/v1/licenses/{code}/verify")
    Call<License> fetchLicense(
            @Header("Authorization") String auth,
            @Path("code") String code,
            @Query("url") String url
    );
}

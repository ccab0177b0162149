/*
 * Gson model of an API reply envelope: a success flag, an ApiError and a LicenseData payload, each
 * read through a getter.
 */
package com.mibeto.sms.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ApiResponse {

    /**
     * Boxed Boolean, so it stays null when the reply omits "success"; callers must handle null
     * before unboxing.
     */
    @Expose
    @SerializedName("success")
    private Boolean success;
    @Expose
    @SerializedName("error")
    private ApiError error;
    @Expose
    @SerializedName("data")
    private LicenseData data;

    public final LicenseData getData() {
        return data;
    }

    public final ApiError getError() {
        return error;
    }

    public final Boolean getSuccess() {
        return success;
    }
}

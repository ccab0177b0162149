/*
 * Gson model holding an API error's JSON "message" and "code", read through getters only.
 */
package com.mibeto.sms.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ApiError {

    @Expose
    @SerializedName("message")
    private String message;
    /**
     * Primitive int, so a reply without a "code" key reads back as 0.
     */
    @Expose
    @SerializedName("code")
    private int code;

    /**
     * @return The code
     */
    public final int getCode() {
        return code;
    }

    /**
     * @return The message
     */
    public final String getMessage() {
        return message;
    }
}

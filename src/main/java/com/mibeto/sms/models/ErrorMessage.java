/*
 * Gson target for an error body's "message" string, read by License.checkLicense.
 */
package com.mibeto.sms.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ErrorMessage {
    @Expose
    @SerializedName("message")
    public String message;
}

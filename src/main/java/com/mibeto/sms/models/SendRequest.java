/*
 * Gson-read send instruction carrying a request string, an ID and a SIM slot. All three are
 * reference types, so a getter returns null when its JSON key is absent.
 */
package com.mibeto.sms.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SendRequest {

    public SendRequest() {
        super();
    }

    @Expose
    @SerializedName("request")
    private String request;

    @Expose
    @SerializedName("ID")
    private Integer id;

    @Expose
    @SerializedName("simSlot")
    private Integer simSlot;

    public final Integer getId() {
        return id;
    }

    public final String getRequest() {
        return request;
    }

    public final Integer getSimSlot() {
        return simSlot;
    }
}

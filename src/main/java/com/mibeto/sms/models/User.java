/*
 * Gson model of a user account read from JSON keys such as ID, name, email, language and the delay
 * settings. Several flags (isAdmin, reportDelivery, useProgressiveQueue) are boxed Integers, so
 * they are null rather than 0 when their key is absent. delay and sleepTime arrive as strings.
 * Getters cover only some of the fields.
 */
package com.mibeto.sms.models;

import java.util.Date;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class User {

    public User() {
        super();
    }

    @Expose
    @SerializedName("ID")
    private Integer userId;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("primaryDeviceID")
    private Integer primaryDeviceId;

    @Expose
    @SerializedName("delay")
    private String delay;

    /**
     * This field is a primitive int, so a missing ussdDelay key leaves it at 0 rather than null,
     * unlike the boxed Integer fields.
     */
    @Expose
    @SerializedName("ussdDelay")
    private int ussdDelay;

    @Expose
    @SerializedName("language")
    private String language;

    @Expose
    @SerializedName("isAdmin")
    private Integer isAdmin;

    @Expose
    @SerializedName("reportDelivery")
    private Integer reportDelivery;

    @Expose
    @SerializedName("useProgressiveQueue")
    private Integer useProgressiveQueue;

    @Expose
    @SerializedName("sleepTime")
    private String sleepTime;

    @Expose
    @SerializedName("password")
    private String password;

    @Expose
    @SerializedName("dateAdded")
    private Date dateAdded;

    public final Integer getIsAdmin() {
        return isAdmin;
    }

    public final String getEmail() {
        return email;
    }

    public final String getLanguage() {
        return language;
    }

    public final String getSleepTime() {
        return sleepTime;
    }

    public final Integer getReportDelivery() {
        return reportDelivery;
    }

    public final String getName() {
        return name;
    }

    public final Integer getUseProgressiveQueue() {
        return useProgressiveQueue;
    }

    public final int getUssdDelay() {
        return ussdDelay;
    }

    public final String getDelay() {
        return delay;
    }

}

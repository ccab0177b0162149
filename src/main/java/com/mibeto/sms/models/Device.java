/*
 * Gson model of a device record from the API; it maps JSON keys such as "androidID", "ID" and
 * "userID" to Java-cased fields and holds a nested User.
 */
package com.mibeto.sms.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Device {

    @Expose
    @SerializedName("androidID")
    private String androidId;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("token")
    private String token;
    @Expose
    @SerializedName("model")
    private String model;
    /**
     * Integer rather than int, so an absent "ID" key leaves null instead of 0; the same holds for
     * userId and enabled.
     */
    @Expose
    @SerializedName("ID")
    private Integer deviceId;
    @Expose
    @SerializedName("userID")
    private Integer userId;
    @Expose
    @SerializedName("enabled")
    private Integer enabled;
    /**
     * Nested user object parsed by Gson with the User model; it is null when the JSON omits
     * "user".
     */
    @Expose
    @SerializedName("user")
    private User user;

    /**
     * @return The deviceId
     */
    public final Integer getDeviceId() {
        return deviceId;
    }

    /**
     * @return The model
     */
    public final String getModel() {
        return model;
    }

    /**
     * @return The name
     */
    public final String getName() {
        return name;
    }

    /**
     * @return The token
     */
    public final String getToken() {
        return token;
    }

    /**
     * @return The user
     */
    public final User getUser() {
        return user;
    }

    /**
     * @return The userId
     */
    public final Integer getUserId() {
        return userId;
    }
}

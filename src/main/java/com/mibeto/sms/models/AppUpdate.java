/*
 * Gson-mapped model of an update check reply that holds an integer version code and a URL, read
 * from the JSON keys versionCode and url and exposed only through getters.
 */
package com.mibeto.sms.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppUpdate {

    public AppUpdate() {
        super();
    }

    @Expose
    @SerializedName("versionCode")
    private int versionCode;

    @Expose
    @SerializedName("url")
    private String url;

    public final String getUrl() {
        return url;
    }

    public final int getVersionCode() {
        return versionCode;
    }
}

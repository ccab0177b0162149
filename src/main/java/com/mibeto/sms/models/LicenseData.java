/*
 * Gson model of the data payload in an ApiResponse: session id, device, user, purchase code, a
 * total count and lists of messages, campaigns and USSD requests.
 */
package com.mibeto.sms.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LicenseData {

    @Expose
    @SerializedName("sessionId")
    private String sessionId;
    @Expose
    @SerializedName("device")
    private Device device;
    @Expose
    @SerializedName("purchaseCode")
    private String purchaseCode;
    @Expose
    @SerializedName("user")
    private User user;
    @Expose
    @SerializedName("totalCount")
    private int totalCount;
    /**
     * Initialised to null, so when the JSON lacks "messages" the getter returns null rather than
     * an empty list; the same holds for every list field here.
     */
    @Expose
    @SerializedName("messages")
    private List<Message> messages = null;
    /**
     * Holds nested LicenseData objects, so Gson parses each entry with this same class.
     */
    @Expose
    @SerializedName("userCampaigns")
    private List<LicenseData> userCampaigns = null;
    @Expose
    @SerializedName("campaigns")
    private List<String> campaigns = null;
    @Expose
    @SerializedName("prioritizedCampaigns")
    private List<String> prioritizedCampaigns = null;
    @Expose
    @SerializedName("ussdRequests")
    private List<SendRequest> ussdRequests = null;

    /**
     * Returns a raw List; the field itself holds Strings, so callers cast elements themselves.
     */
    public final List getCampaigns() {
        return this.campaigns;
    }

    public final Device getDevice() {
        return this.device;
    }

    public final List getMessages() {
        return this.messages;
    }

    public final List getPrioritizedCampaigns() {
        return this.prioritizedCampaigns;
    }

    public final String getPurchaseCode() {
        return this.purchaseCode;
    }

    public final String getSessionId() {
        return this.sessionId;
    }

    public final int getTotalCount() {
        return this.totalCount;
    }

    public final User getUser() {
        return this.user;
    }

    public final List getUserCampaigns() {
        return this.userCampaigns;
    }

    public final List getUssdRequests() {
        return this.ussdRequests;
    }
}

/*
 * Gson model of one SIM card that is filled only through setters: name, carrier, number, country,
 * ICC ID, slot and an enabled flag, written under the JSON keys given by SerializedName.
 */
package com.mibeto.sms.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SimInfo {

    public SimInfo() {
        super();
    }

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("carrier")
    private String carrier;

    @Expose
    @SerializedName("number")
    private String number;

    @Expose
    @SerializedName("country")
    private String country;

    @Expose
    @SerializedName("iccID")
    private String iccId;

    @Expose
    @SerializedName("slot")
    private Integer slot;

    @Expose
    @SerializedName("enabled")
    private boolean enabled;

    public final void setName(String name) {
        this.name = name;
    }

    public final void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public final void setNumber(String number) {
        this.number = number;
    }

    public final void setCountry(String country) {
        this.country = country;
    }

    public final void setIccId(String iccId) {
        this.iccId = iccId;
    }

    public final void setSlot(Integer slot) {
        this.slot = slot;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Leaves every field at its default, null for the strings and the slot and false for enabled;
     * the int argument is never read.
     */
    public SimInfo(int ignored) {
    }
}

/*
 * An ObjectBox entity for one incoming SMS: sender number, body, SIM slot, user id, sent and
 * received times, and the server it belongs to. Only the id has a setter; the other fields are
 * exposed through getters alone.
 */
package com.mibeto.sms.models;

import io.objectbox.annotation.Entity;

import java.util.Date;

/**
 * An SMS received on the device, stored with the fields of {@link MessageSchema#receivedFields}.
 */
@Entity
public class ReceivedMessage {
    private String number;
    private String message;
    private Integer simSlot;
    private Integer userID;
    private Date sentDate;
    private Date receivedDate;
    private Long id;
    private String server;

    public final String getNumber() {
        return this.number;
    }

    public final String getMessage() {
        return this.message;
    }

    public final Integer getSimSlot() {
        return this.simSlot;
    }

    public final Integer getUserID() {
        return this.userID;
    }

    public final Date getSentDate() {
        return this.sentDate;
    }

    public final Date getReceivedDate() {
        return this.receivedDate;
    }

    public final Long getId() {
        return this.id;
    }

    /**
     * The parameter is a primitive long, so a null id cannot be set back through this method.
     */
    public final void setId(long id) {
        this.id = id;
    }

    public final String getServer() {
        return this.server;
    }
}

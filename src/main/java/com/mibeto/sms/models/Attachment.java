/*
 * Plain mutable holder for one attachment; name and mimeType start as empty strings and data
 * starts as null until it is assigned.
 */
package com.mibeto.sms.models;

public final class Attachment {

    public String name = "";

    public String mimeType = "";

    public byte[] data;
}

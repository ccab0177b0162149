// Stand-in for an MMS body part: its headers keyed by field number and its data.
package com.mibeto.sms.mms.pdu;

import java.util.HashMap;

public class PduPart {
    public final HashMap<Integer, Object> a = new HashMap<>();
    public byte[] b;

    /** Sets the Content-ID (192). */
    public void setContentId(byte[] contentId) {
        a.put(192, contentId);
    }

    /** Returns the Content-Location (142). */
    public String getContentLocation() {
        byte[] location = (byte[]) a.get(142);
        return location == null ? null : new String(location);
    }
}

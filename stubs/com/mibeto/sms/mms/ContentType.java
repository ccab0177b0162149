// Stand-in for the MMS content-type check: the types an MMS slide can carry.
package com.mibeto.sms.mms;

public class ContentType {
    /** True for text, XHTML/HTML, vCard, image, video and audio types; false for null. */
    public static boolean isSupportedType(String type) {
        if (type == null) {
            return false;
        }
        return type.equals("text/plain") || type.equals("text/html") || type.equals("text/x-vCard")
                || type.equalsIgnoreCase("application/vnd.wap.xhtml+xml")
                || type.startsWith("image/") || type.startsWith("video/") || type.startsWith("audio/");
    }
}

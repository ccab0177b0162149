// Stand-in for an MMS encoded string value: text bytes with their MIBenum charset.
package com.mibeto.sms.mms.pdu;

import java.nio.charset.StandardCharsets;

public class EncodedStringValue {
    final int characterSet;
    final byte[] text;

    public EncodedStringValue(int characterSet, byte[] text) {
        this.characterSet = characterSet;
        this.text = text;
    }

    public EncodedStringValue(String text) {
        this(106, text.getBytes(StandardCharsets.UTF_8)); // 106 is UTF-8
    }
}

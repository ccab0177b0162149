// Stand-in for the MMS PDU headers: values keyed by header field number.
package com.mibeto.sms.mms.pdu;

import com.mibeto.sms.mms.InvalidHeaderValueException;

import java.util.HashMap;

public class PduHeaders {
    public HashMap<Integer, Object> h;

    public PduHeaders(int kind, boolean flag) {
    }

    /** Sets an octet header after checking the value against the field's range. */
    public void setOctet(int value, int field) throws InvalidHeaderValueException {
        // Yes/no fields such as delivery report (134) and read report (144) take 128 or 129.
        int low = 128;
        int high = 129;
        switch (field) {
            case 140: // message type, m-send-req (128) to m-cancel-conf (151)
                high = 151;
                break;
            case 141: // version: major in bits 4-6, minor in bits 0-3
                low = 0;
                high = 127;
                break;
            case 143: // priority: low, normal, high
                high = 130;
                break;
        }
        if (value < low || value > high) {
            throw new InvalidHeaderValueException("Value " + value + " is out of range for header " + field);
        }
        h.put(field, value);
    }

    public void setTextString(int field, byte[] value) {
        h.put(field, value);
    }

    public void setLongInteger(int field, long value) {
        h.put(field, value);
    }

    /** Reads an octet header, 0 when it is not set. */
    public int getOctet(int field) {
        Integer value = (Integer) h.get(field);
        return value == null ? 0 : value;
    }
}

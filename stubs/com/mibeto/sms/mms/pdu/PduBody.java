// Stand-in for the MMS multipart body: the parts in order and lookups by their identifying headers.
package com.mibeto.sms.mms.pdu;

import java.util.HashMap;
import java.util.Vector;

public class PduBody {
    public Vector<PduPart> h;
    public HashMap<String, PduPart> i; // by Content-ID
    public HashMap<String, PduPart> j; // by Content-Location
    public HashMap<String, PduPart> k; // by name
    public HashMap<String, PduPart> l; // by file name

    public PduBody(int kind) {
    }

    /** Indexes a part under each of its identifying headers that is set. */
    public void e(PduPart part) {
        index(i, part, 192);
        index(j, part, 142);
        index(k, part, 151);
        index(l, part, 152);
    }

    private static void index(HashMap<String, PduPart> map, PduPart part, int field) {
        byte[] key = (byte[]) part.a.get(field);
        if (key != null) {
            map.put(new String(key), part);
        }
    }
}

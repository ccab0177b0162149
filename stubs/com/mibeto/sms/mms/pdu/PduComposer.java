// Stand-in for the MMS PDU composer: writes headers and values in the WAP-230 / OMA MMS encapsulation encoding.
package com.mibeto.sms.mms.pdu;

import android.content.ContentResolver;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PduComposer {
    /** WSP well-known content types, numbered by their position. */
    private static final String[] WELL_KNOWN_TYPES = {
            "*/*", "text/*", "text/html", "text/plain", "text/x-hdml", "text/x-ttml", "text/x-vCalendar",
            "text/x-vCard", "text/vnd.wap.wml", "text/vnd.wap.wmlscript", "text/vnd.wap.wta-event", "multipart/*",
            "multipart/mixed", "multipart/form-data", "multipart/byteranges", "multipart/alternative",
            "application/*", "application/java-vm", "application/x-www-form-urlencoded", "application/x-hdmlc",
            "application/vnd.wap.wmlc", "application/vnd.wap.wmlscriptc", "application/vnd.wap.wta-eventc",
            "application/vnd.wap.uaprof", "application/vnd.wap.wtls-ca-certificate",
            "application/vnd.wap.wtls-user-certificate", "application/x-x509-ca-cert",
            "application/x-x509-user-cert", "image/*", "image/gif", "image/jpeg", "image/tiff", "image/png",
            "image/vnd.wap.wbmp", "application/vnd.wap.multipart.*", "application/vnd.wap.multipart.mixed",
            "application/vnd.wap.multipart.form-data", "application/vnd.wap.multipart.byteranges",
            "application/vnd.wap.multipart.alternative", "application/xml", "text/xml",
            "application/vnd.wap.wbxml", "application/x-x968-cross-cert", "application/x-x968-ca-cert",
            "application/x-x968-user-cert", "text/vnd.wap.si", "application/vnd.wap.sic", "text/vnd.wap.sl",
            "application/vnd.wap.slc", "text/vnd.wap.co", "application/vnd.wap.coc",
            "application/vnd.wap.multipart.related", "application/vnd.wap.sia", "text/vnd.wap.connectivity-xml",
            "application/vnd.wap.connectivity-wbxml", "application/pkcs7-mime",
            "application/vnd.wap.hashed-certificate", "application/vnd.wap.signed-certificate",
            "application/vnd.wap.cert-response", "application/xhtml+xml", "application/wml+xml", "text/css",
            "application/vnd.wap.mms-message", "application/vnd.wap.rollover-certificate",
            "application/vnd.wap.locc+wbxml", "application/vnd.wap.loc+xml", "application/vnd.syncml.dm+wbxml",
            "application/vnd.syncml.dm+xml", "application/vnd.syncml.notification",
            "application/vnd.wap.xhtml+xml", "application/vnd.wv.csp.cir", "application/vnd.oma.dd+xml",
            "application/vnd.oma.drm.message", "application/vnd.oma.drm.content",
            "application/vnd.oma.drm.rights+xml", "application/vnd.oma.drm.rights+wbxml",
            "application/vnd.wv.csp+xml", "application/vnd.wv.csp+wbxml", "application/vnd.syncml.ds.notification",
            "audio/*", "video/*", "application/vnd.oma.dd2+xml", "application/mikey"};

    public static final HashMap<String, Integer> f = new HashMap<>();

    static {
        for (int i = 0; i < WELL_KNOWN_TYPES.length; i++) {
            f.put(WELL_KNOWN_TYPES[i], i);
        }
    }

    public ByteArrayOutputStream a;
    public int b;
    public final BufferStack c = new BufferStack(this);
    public final ContentResolver resolver;
    public final PduHeaders e;

    public PduComposer(Context context, SendReq pdu) {
        resolver = context.getContentResolver();
        e = pdu.headers;
    }

    public void a(int value) {
        a.write(value);
        b++;
    }

    /** Writes header field and its value from e: 0 written, 1 not set, 2 bad value. */
    public int d(int field) {
        Object value = e.h.get(field);
        if (value == null) {
            return 1;
        }
        if (field == 137) {
            // From: value length, then the address-present token (128) and the address, or the
            // insert-address token (129) alone
            EncodedStringValue from = (EncodedStringValue) value;
            boolean insert = "insert-address-token".equals(new String(from.text));
            EncodedStringValue typed = insert ? null : address(from);
            if (!insert && typed == null) {
                return 2;
            }
            a(field);
            lengthPrefixed(() -> {
                if (insert) {
                    a(129);
                } else {
                    a(128);
                    encodedString(typed);
                }
            });
        } else if (field == 136) {
            // Expiry: value length, the relative token (129), then delta seconds
            a(field);
            lengthPrefixed(() -> {
                a(129);
                longInteger((Long) value);
            });
        } else if (value instanceof List) {
            // Address lists (To, Cc, Bcc) repeat the header once per address
            List<EncodedStringValue> typed = new ArrayList<>();
            for (Object address : (List<?>) value) {
                EncodedStringValue one = address((EncodedStringValue) address);
                if (one == null) {
                    return 2;
                }
                typed.add(one);
            }
            for (EncodedStringValue address : typed) {
                a(field);
                encodedString(address);
            }
        } else {
            a(field);
            if (value instanceof Integer) {
                // Octets: tokens (128 up) stay as they are, the version (below 128) becomes a short integer
                f((Integer) value);
            } else if (value instanceof Long) {
                longInteger((Long) value);
            } else if (value instanceof byte[]) {
                g((byte[]) value);
            } else {
                encodedString((EncodedStringValue) value);
            }
        }
        return 0;
    }

    /** Short integer: the value with the high bit set. */
    public void f(int value) {
        a((value | 0x80) & 0xFF);
    }

    /** Text string: a quote (127) before a first byte above 127, the bytes, then a terminating zero. */
    public void g(byte[] text) {
        if (text.length > 0 && (text[0] & 0xFF) > 127) {
            a(127);
        }
        a.write(text, 0, text.length);
        b += text.length;
        a(0);
    }

    /** Uintvar: 7 bits per byte, most significant first, the high bit set on all but the last. */
    public void h(long value) {
        int shift = 0;
        while ((value >>> (shift + 7)) != 0) {
            shift += 7;
        }
        for (; shift > 0; shift -= 7) {
            a((int) ((value >>> shift) & 0x7F) | 0x80);
        }
        a((int) (value & 0x7F));
    }

    /** Value length: a short length below 31, else the length quote (31) and a uintvar. */
    public void i(int length) {
        if (length < 31) {
            a(length);
        } else {
            a(31);
            h(length);
        }
    }

    /** Long integer: the byte count, then the value's bytes, most significant first. */
    private void longInteger(long value) {
        int count = 1;
        while (count < 8 && (value >>> (8 * count)) != 0) {
            count++;
        }
        a(count);
        for (int shift = 8 * (count - 1); shift >= 0; shift -= 8) {
            a((int) (value >>> shift) & 0xFF);
        }
    }

    /** Encoded string value: value length, the charset as an integer value, then the text string. */
    private void encodedString(EncodedStringValue value) {
        lengthPrefixed(() -> {
            if (value.characterSet < 128) {
                f(value.characterSet);
            } else {
                longInteger(value.characterSet);
            }
            g(value.text);
        });
    }

    /** Writes what content writes, preceded by its value length. */
    private void lengthPrefixed(Runnable content) {
        c.h();
        PositionMarker start = c.g();
        content.run();
        int length = start.getLength();
        c.i();
        i(length);
        c.d();
    }

    /** Types an address for the MMSC: phone numbers get "/TYPE=PLMN", e-mail stays; null if neither. */
    private static EncodedStringValue address(EncodedStringValue value) {
        String text = new String(value.text, StandardCharsets.UTF_8);
        if (text.matches("\\+?[0-9.\\-]+")) {
            return new EncodedStringValue(value.characterSet, (text + "/TYPE=PLMN").getBytes(StandardCharsets.UTF_8));
        }
        return text.matches("[^@\\s]+@[^@\\s]+") ? value : null;
    }
}

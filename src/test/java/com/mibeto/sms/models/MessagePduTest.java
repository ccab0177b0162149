/*
 * Builds an MMS send request with Message.buildPdu and parses it back with the platform PduParser.
 * It checks the transaction id, the recipients, the multipart content type and the order of the
 * parts: the SMIL part first, then the attachments in input order. Parsing the SMIL shows which
 * parts share a slide. A second test checks that PduHeaders.setOctet rejects an out-of-range
 * value.
 */
package com.mibeto.sms.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.SendReq;
import com.mibeto.sms.mms.InvalidHeaderValueException;
import com.mibeto.sms.mms.pdu.PduHeaders;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class MessagePduTest {
    private static Attachment attachment(String name, String mimeType, byte[] data) {
        Attachment attachment = new Attachment();
        attachment.name = name;
        attachment.mimeType = mimeType;
        attachment.data = data;
        return attachment;
    }

    @Test
    public void buildPduGivesASendRequestTheHostParserReads() throws Exception {
        ArrayList<Attachment> attachments = new ArrayList<>();
        attachments.add(attachment("photo.jpg", "image/jpeg", new byte[300]));
        attachments.add(attachment("text", "text/plain", "hello".getBytes()));
        attachments.add(attachment("data.bin", "application/zip", new byte[]{1, 2}));

        // Recipients keep their given form, plus sign and dash included.
        byte[] pdu = Message.buildPdu(RuntimeEnvironment.getApplication(), null,
                new String[]{"+15551234", "555-0100"}, attachments);

        SendReq request = (SendReq) new PduParser(pdu, true).parse();
        // The transaction id must be T followed by one or more lowercase hex digits.
        assertTrue(new String(request.getTransactionId()).matches("T[0-9a-f]+"));
        assertEquals(2, request.getTo().length);
        assertEquals("+15551234", request.getTo()[0].getString());
        assertEquals("555-0100", request.getTo()[1].getString());
        assertEquals("application/vnd.wap.multipart.related", new String(request.getContentType()));

        PduBody body = request.getBody();
        // Three attachments plus the SMIL part that comes first make 4 parts.
        assertEquals(4, body.getPartsNum());
        String[][] expected = {{"application/smil", "smil.xml"}, {"image/jpeg", "photo.jpg"},
                {"text/plain", "text"}, {"application/zip", "data.bin"}};
        for (int i = 0; i < expected.length; i++) {
            PduPart part = body.getPart(i);
            assertEquals(expected[i][0], new String(part.getContentType()));
            assertEquals(expected[i][1], new String(part.getContentLocation()));
        }
        assertEquals(300, body.getPart(1).getData().length);
        assertEquals("hello", new String(body.getPart(2).getData()));

        // Text and image share the first slide; the zip part is in no slide.
        Element smil = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(body.getPart(0).getData())).getDocumentElement();
        // Matching * lists every element inside the first par, which here is the image and the
        // text.
        NodeList slide = ((Element) smil.getElementsByTagName("par").item(0)).getElementsByTagName("*");
        assertEquals(2, slide.getLength());
        assertEquals("photo.jpg", ((Element) slide.item(0)).getAttribute("src"));
        assertEquals("text", ((Element) slide.item(1)).getAttribute("src"));
        NodeList all = smil.getElementsByTagName("*");
        // Counts the elements that have a src across the whole document. A total of 2 shows that
        // the zip part is referenced nowhere.
        int withSource = 0;
        for (int i = 0; i < all.getLength(); i++) {
            withSource += ((Element) all.item(i)).hasAttribute("src") ? 1 : 0;
        }
        assertEquals(2, withSource);
    }

    @Test(expected = InvalidHeaderValueException.class)
    public void headerValueOutOfRangeIsRejected() throws Exception {
        PduHeaders headers = new PduHeaders(4, false);
        headers.h = new HashMap<>();
        // The test passes only if this call throws InvalidHeaderValueException.
        headers.setOctet(131, 143);
    }
}

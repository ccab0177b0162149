/*
 * Keeps one outgoing text or multimedia message as an ObjectBox entity with Gson-mapped fields,
 * and sends it through the platform SmsManager. For MMS, send gathers attachments (downloaded or
 * taken from a static cache), adds the text as a part, encodes them with buildPdu into a binary
 * PDU with a SMIL slide description, writes that to a cache file exposed by a content URI and
 * hands the URI to sendMultimediaMessage. For SMS, send splits the text and gives every part its
 * own one-shot broadcast intents carrying the message ID. On failure, send marks the message
 * Failed and pushes it to the server through reportStatus and sendStatusReport, storing it locally
 * only if that report is not accepted. The static request-code counter, the lazily opened box and
 * the attachment cache are shared by every Message instance.
 */
package com.mibeto.sms.models;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import androidx.core.content.ContextCompat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.mibeto.sms.R;
import com.mibeto.sms.mms.ContentType;
import com.mibeto.sms.mms.InvalidHeaderValueException;
import com.mibeto.sms.mms.pdu.BufferStack;
import com.mibeto.sms.mms.pdu.EncodedStringValue;
import com.mibeto.sms.mms.pdu.PduBody;
import com.mibeto.sms.mms.pdu.PduComposer;
import com.mibeto.sms.mms.pdu.PduHeaders;
import com.mibeto.sms.mms.pdu.PduPart;
import com.mibeto.sms.mms.pdu.PositionMarker;
import com.mibeto.sms.mms.pdu.SendReq;
import com.mibeto.sms.mms.smil.SmilDocument;
import com.mibeto.sms.mms.smil.SmilElement;
import com.mibeto.sms.mms.smil.SmilHelper;
import com.mibeto.sms.mms.smil.SmilLayoutElement;
import com.mibeto.sms.mms.smil.SmilParElement;
import com.mibeto.sms.mms.smil.SmilXmlSerializer;
import com.mibeto.sms.receivers.DeliveryReceiver;
import com.mibeto.sms.receivers.MmsSentReceiver;
import com.mibeto.sms.receivers.SentReceiver;

import helpers.AppHelper;

import io.objectbox.Box;
import io.objectbox.annotation.Entity;

import java.util.Objects;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Call;

@Entity
public class Message {
    /**
     * Shared by all messages as the request code for every PendingIntent created here.
     * PendingIntents are matched by request code and intent, not by extras, so a fresh value keeps
     * one message's callbacks apart from another's that differ only in EXTRA_MESSAGE_ID.
     */
    public static int count = 0;
    /**
     * Result code that send's catch block stores when the failure comes from this code itself,
     * such as missing permissions, no usable default subscription or a failed download.
     */
    private static final int APP_ERROR = 26012019;
    /**
     * Created on the first getBox call and then reused by every instance.
     */
    private static Box<Message> box;

    /**
     * Key of the stored record and the value put in EXTRA_MESSAGE_ID on every sent and delivery
     * broadcast that send schedules.
     */
    @SerializedName("ID")
    @Expose
    public Long iD;
    @SerializedName("message")
    @Expose(serialize = false)
    private String message;
    @SerializedName("number")
    @Expose(serialize = false)
    private String number;
    @SerializedName("userID")
    @Expose(serialize = false)
    private Integer userID;
    @SerializedName("deviceID")
    @Expose(serialize = false)
    private Integer deviceID;
    @SerializedName("groupID")
    @Expose(serialize = false)
    private String groupID;
    @SerializedName("status")
    @Expose
    private String status;
    /**
     * Compared with "mms" in send; any other value, null included, takes the SMS path.
     */
    @SerializedName("type")
    @Expose(serialize = false)
    private String type;
    @SerializedName("deliveredDate")
    @Expose
    private Date deliveredDate;
    @SerializedName("sentDate")
    @Expose(serialize = false)
    private Date sentDate;
    /**
     * Passed to AppHelper.getSubscriptionId in send to pick the subscription.
     */
    @SerializedName("simSlot")
    @Expose
    private Integer simSlot;
    @SerializedName("errorCode")
    @Expose
    private Integer errorCode;
    /**
     * The failure paths in send set this to APP_ERROR, or to 5 when the MMS temp file cannot be
     * written.
     */
    @SerializedName("resultCode")
    @Expose
    private Integer resultCode;
    /**
     * Number of pieces handed to the platform: the divideMessage count for SMS, and 1 for MMS. It
     * is set just before the record is saved and the send starts.
     */
    private int totalParts;
    private int sentParts;
    private int deliveredParts;
    /**
     * Set to true by markStatusDelivered; the failure paths in send reset it to false before
     * reporting.
     */
    private boolean statusDelivered;
    private boolean requireDeliveryReport;
    /**
     * Comma-separated attachment references, split in send with spaces around the commas ignored.
     * Each item is an absolute http or https URL or a path appended to server.
     */
    @SerializedName("attachments")
    @Expose(serialize = false)
    private String attachments;

    /**
     * Base used for the status-report API service and as the prefix for attachment items that are
     * not absolute URLs.
     */
    private String server;

    /**
     * Download cache keyed by the raw attachment item string, so an item fetched in an earlier
     * send is reused without a request. It is shared by all messages and emptied only by
     * clearCache.
     */
    private final static ArrayMap<String, Attachment> mmsParts = new ArrayMap<>();

    /**
     * Builds the binary send request: a header map, one body part per attachment, and a SMIL part
     * describing the slides, which is placed first. PduComposer then encodes them into a byte
     * array. Returns null when the checks for the selected message type reject a header or a part.
     * subscriptionId only affects which phone number becomes the sender.
     */
    public static byte[] buildPdu(Context context, Integer subscriptionId, String[] recipients, ArrayList<Attachment> _Attachments) {
        SendReq sendRequest = new SendReq(12);
        PduHeaders headers = new PduHeaders(4, false);
        HashMap<Integer, Object> headerMap = new HashMap<>();
        headers.h = headerMap;
        sendRequest.headers = headers;
        try {
            headers.setOctet(128, 140);
            headers.setOctet(18, 141);
            headers.setTextString(132, "application/vnd.wap.multipart.related".getBytes());
            headerMap.put(137, new EncodedStringValue(106, "insert-address-token".getBytes()));
            // The transaction id is "T" followed by the current epoch milliseconds in hex, so 255
            // ms gives "Tff". Two requests built in the same millisecond share an id.
            headers.setTextString(152, ("T" + Long.toHexString(System.currentTimeMillis())).getBytes());
        } catch (InvalidHeaderValueException e) {
            Log.e("SendReq", "Unexpected InvalidHeaderValueException.", e);
            throw new RuntimeException(e);
        }

        // From, per spec
        String lineNumber = null;
        TelephonyManager systemTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // With a subscription on API 22 and up, the number is read through AppHelper only when
        // READ_PHONE_NUMBERS is granted, and otherwise stays null. Without a subscription id, or
        // on older levels, the default TelephonyManager's getLine1Number is used.
        if (subscriptionId != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED) {
                lineNumber = AppHelper.getPhoneNumber(context, subscriptionId);
            }
        } else {
            lineNumber = systemTelephonyManager.getLine1Number();
        }

        // An empty or null number keeps the placeholder address put under key 137 above; a known
        // number replaces it.
        if (!TextUtils.isEmpty(lineNumber)) {
            headerMap.put(137, new EncodedStringValue(lineNumber));
        }
        // To
        for (String recipient : recipients) {
            EncodedStringValue address = new EncodedStringValue(recipient);
            // All recipients collect in one list under key 151: the first pass creates it and
            // later passes append to it. {"111","222"} gives two addresses in input order.
            ArrayList<EncodedStringValue> to = (ArrayList<EncodedStringValue>) headerMap.get(151);
            if (to == null) {
                to = new ArrayList<>();
            }
            to.add(address);
            headerMap.put(151, to);
        }

        // Date
        headers.setLongInteger(133, System.currentTimeMillis() / 1000);

        PduBody multipart = new PduBody(4);
        multipart.h = new Vector<>();
        multipart.i = new HashMap<>();
        multipart.j = new HashMap<>();
        multipart.k = new HashMap<>();
        multipart.l = new HashMap<>();

        // Sum of the attachment data sizes
        int pduSize = 0;
        // One part per attachment, in list order. Each part gets the attachment's type, a content
        // location from its name, and a content id.
        for (int i = 0; i < _Attachments.size(); i++) {

            Attachment _Attachment = _Attachments.get(i);
            String filename = (_Attachment.name);

            PduPart part = new PduPart();
            HashMap partHeaders = part.a;

            // Set Charset if it's a text media.
            if (_Attachment.mimeType.equals("text/plain")) {
                // Only an exact "text/plain" gets this charset entry; other text types get none.
                partHeaders.put(129, 106);
            }

            // Set Content-Type.
            byte[] contentType = _Attachment.mimeType.getBytes();
            if (contentType == null) {
                throw new NullPointerException("null content-type");
            }
            partHeaders.put(145, contentType);

            // Set Content-Location.
            byte[] contentLocation = filename.getBytes();
            if (contentLocation == null) {
                throw new NullPointerException("null content-location");
            }
            partHeaders.put(142, contentLocation);

            // The content id drops the text from the last dot on: "photo.jpg" gives "photo",
            // "a.b.c" gives "a.b", and a name with no dot is used whole.
            int pos = filename.lastIndexOf(".");
            String contentId = (pos == -1) ? filename
                    : filename.substring(0, pos);
            part.setContentId(contentId.getBytes());

            // Set Content.
            if (_Attachment.data != null) {
                byte[] _byte_data = _Attachment.data;
                part.b = new byte[_byte_data.length];
                System.arraycopy(_byte_data, 0, part.b, 0, _byte_data.length);
            }

            // Add part to SlideShow.
            multipart.e(part);
            ((Vector) multipart.h).add(part);
            // pduSize counts only attachment data. The SMIL part added later is not included, and
            // this sum becomes the size header.
            pduSize += part.b.length;
        }


        // Create SMIL document.
        ByteArrayOutputStream smilDocumentBaos = new ByteArrayOutputStream();
        // The SMIL tree is built in memory: <smil> holding <head><layout/></head> and <body>, with
        // <par> slides created through SmilHelper.addPar.
        SmilDocument mDocument = new SmilDocument(null);

        // Create SMIL root element <smil>.
        SmilElement smilElement = mDocument
                .createElement("smil");
        smilElement.setAttribute("xmlns", "http://www.w3.org/2001/SMIL20/Language");
        mDocument.appendChild(smilElement);

        // Create <head> element.
        SmilElement headElement = mDocument
                .createElement("head");
        smilElement.appendChild(headElement);

        // Create <layout> element.
        SmilLayoutElement layoutElement = (SmilLayoutElement) mDocument
                .createElement("layout");
        headElement.appendChild(layoutElement);

        // Create <body> element.
        SmilElement bodyElement = mDocument
                .createElement("body");
        smilElement.appendChild(bodyElement);

        // Create and append <par> element.
        SmilParElement parElement = SmilHelper
                .addPar(mDocument);


                int numParts = ((Vector) multipart.h).size();
                boolean hasText = false;
                boolean hasMedia = false;
                // A new slide starts only when the current one already holds both a text and a
                // media element, checked before the next part is handled. For parts text, image,
                // text, the first <par> gets the text and the image, and the third part opens a
                // second <par>. Two texts in a row stay in one <par> because hasMedia stays false.
                for (int i = 0; i < numParts; i++) {
                    if (hasText && hasMedia) {
                        // Create <par> element for new slide.
                        parElement = SmilHelper
                                .addPar(mDocument);
                        hasText = false;
                        hasMedia = false;
                    }

                    PduPart part = multipart.h.get(i);
                    String _mineType = new String((byte[]) part.a.get(145));
                    // Plain text and HTML types must match exactly; only the XHTML type is
                    // compared ignoring case.
                    if (_mineType.equals("text/plain")
                            || _mineType.equalsIgnoreCase("application/vnd.wap.xhtml+xml")
                            || _mineType.equals("text/html")) {
                        parElement.appendChild(SmilHelper.createMediaElement("text", mDocument, part.getContentLocation()));
                        hasText = true;
                    } else {
                        if (_mineType.startsWith("image/")) {
                            parElement.appendChild(SmilHelper.createMediaElement("img", mDocument,
                                    part.getContentLocation()));
                        } else if (_mineType.startsWith("video/")) {
                            parElement.appendChild(SmilHelper.createMediaElement("video", mDocument,
                                    part.getContentLocation()));
                        } else if (_mineType.startsWith("audio/")) {
                            parElement.appendChild(SmilHelper.createMediaElement("audio", mDocument,
                                    part.getContentLocation()));
                        } else if (_mineType.equals("text/x-vCard")) {
                            parElement.appendChild(SmilHelper.createMediaElement("vcard", mDocument,
                                    part.getContentLocation()));
                        } else {
                            // An unsupported type is logged and skipped without setting hasMedia,
                            // so it adds no element and never forces a new slide.
                            Log.e("creating_smil_document", "unknown mimetype");
                            continue;
                        }
                        hasMedia = true;
                    }
                }


        // The tree is written as UTF-8 into smilDocumentBaos. An encoding or I/O error is only
        // logged, and the SMIL part is then built from whatever bytes were written.
        try {
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
                    smilDocumentBaos, "UTF-8"), 2048);
            SmilXmlSerializer.serialize(
                    out, mDocument.getDocumentElement());
            out.flush();
        } catch (UnsupportedEncodingException e) {
            Log.e("SmilXmlSerializer", "exception thrown", e);
        } catch (IOException e) {
            Log.e("SmilXmlSerializer", "exception thrown", e);
        }

        // The SMIL part gets content id "smil", location "smil.xml" and type "application/smil".
        // It is inserted at index 0, ahead of every attachment part, so the body-level parameters
        // below read it as the first part.
        PduPart smilPart = new PduPart();
        smilPart.setContentId("smil".getBytes());
        byte[] smilLocation = "smil.xml".getBytes();
        if (smilLocation == null) {
            throw new NullPointerException("null content-location");
        }
        smilPart.a.put(142, smilLocation);
        byte[] smilType = "application/smil".getBytes();
        if (smilType == null) {
            throw new NullPointerException("null content-type");
        }
        smilPart.a.put(145, smilType);
        byte[] smilData = smilDocumentBaos.toByteArray();
        if (smilData != null) {
            smilPart.b = new byte[smilData.length];
            System.arraycopy(smilData, 0, smilPart.b, 0, smilData.length);
        }
        multipart.e(smilPart);
        ((Vector) multipart.h).add(0, smilPart);

        sendRequest.body = multipart;

        // Message size
        headers.setLongInteger(142, pduSize);

        // Message class
        headers.setTextString(138, "personal".getBytes());

        // Expiry
        headers.setLongInteger(136, 60 * 60 * 24 * 7);

        // An InvalidHeaderValueException from these writes is ignored, and building continues.
        try {
            headers.setOctet(129, 143);
            headers.setOctet(129, 134);
            headers.setOctet(129, 144);
        } catch (InvalidHeaderValueException e) {
        }

        // The composer is driven step by step according to the type read back from key 140. Only
        // 128, 131, 133 and 135 are handled; any other value returns null.
        PduComposer composer =
                new PduComposer(context, sendRequest);
        int messageType = headers.getOctet(140);
        switch (messageType) {
            case 128: {
                if (composer.a == null) {
                    composer.a = new ByteArrayOutputStream();
                    composer.b = 0;
                }
                composer.a(140);
                composer.a(128);
                composer.a(152);
                // The transaction id set at the top of this method is read back from the
                // composer's header map. If it is absent, an exception is thrown rather than null
                // returned.
                byte[] transactionId = (byte[]) ((HashMap) composer.e.h).get(152);
                if (transactionId == null) {
                    throw new IllegalArgumentException("Transaction-ID is null.");
                }
                composer.g(transactionId);
                // In this switch, a composer.d result checked against 0 ends the whole build with
                // null when it is nonzero.
                if (composer.d(141) != 0) {
                    return null;
                }
                composer.d(133);
                if (composer.d(137) != 0) {
                    return null;
                }
                // At least one recipient header is required
                boolean hasRecipient = composer.d(151) != 1;
                if (composer.d(130) != 1) {
                    hasRecipient = true;
                }
                if (composer.d(129) != 1) {
                    hasRecipient = true;
                }
                if (!hasRecipient) {
                    return null;
                }
                // These header calls ignore their results, so a missing value here does not stop
                // the build.
                composer.d(150);
                composer.d(138);
                composer.d(136);
                composer.d(143);
                composer.d(134);
                composer.d(144);
                composer.a(132);

                // Message body
                BufferStack bufferStack = composer.c;
                bufferStack.h();
                // contentTypeStart measures the body content type once its parameters are written.
                // That length is then handed to the composer, the same pattern used for each part
                // below.
                PositionMarker contentTypeStart = bufferStack.g();
                // The body type is looked up in PduComposer.f. A type missing from that table ends the
                // build with null rather than being written as a raw string.
                String bodyContentType = new String((byte[]) ((HashMap) composer.e.h).get(Integer.valueOf(132)));
                HashMap contentTypeMap = PduComposer.f;
                Integer contentTypeId = (Integer) contentTypeMap.get(bodyContentType);
                if (contentTypeId == null) {
                    return null;
                }
                composer.f(contentTypeId);
                PduBody body = sendRequest.body;
                // With no parts, the build ends after the bare content type, passing 0 to
                // composer.h.
                if (body == null || ((Vector) body.h).size() == 0) {
                    composer.h(0L);
                    bufferStack.i();
                    bufferStack.d();
                    break;
                }
                Vector parts = (Vector) body.h;
                try {
                    // Parameters come from the first part, the SMIL part. A key 192 value is
                    // wrapped in angle brackets unless it already starts with '<' and ends with
                    // '>', so "abc" becomes "<abc>", and the first part's content type follows. An
                    // empty 192 value throws the caught ArrayIndexOutOfBoundsException, and the
                    // remaining parameters are skipped.
                    PduPart firstPart = (PduPart) parts.get(0);
                    byte[] start = (byte[]) firstPart.a.get(192);
                    if (start != null) {
                        composer.a(138);
                        if ('<' == start[0] && '>' == start[start.length - 1]) {
                            composer.g(start);
                        } else {
                            composer.g(("<" + new String(start) + ">").getBytes());
                        }
                    }
                    composer.a(137);
                    composer.g((byte[]) firstPart.a.get(145));
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                int contentTypeLength = contentTypeStart.getLength();
                bufferStack.i();
                composer.i(contentTypeLength);
                bufferStack.d();

                // Each part is written as its own measured block: attachmentStart covers headers
                // plus data, and partContentTypeStart covers only the content type and its
                // parameters.
                int partCount = parts.size();
                composer.h(partCount);
                for (int i = 0; i < partCount; i++) {
                    PduPart part = (PduPart) parts.get(i);
                    bufferStack.h();
                    PositionMarker attachmentStart = bufferStack.g();
                    bufferStack.h();
                    PositionMarker partContentTypeStart = bufferStack.g();
                    HashMap partHeaders = part.a;

                    byte[] partContentType = (byte[]) partHeaders.get(145);
                    if (partContentType == null) {
                        return null;
                    }
                    // Type strings found in PduComposer.f are written in table form. Unknown ones
                    // are written as raw bytes instead of ending the build, unlike the body type
                    // above.
                    Integer partContentTypeId = (Integer) contentTypeMap.get(new String(partContentType));
                    if (partContentTypeId == null) {
                        composer.g(partContentType);
                    } else {
                        composer.f(partContentTypeId);
                    }

                    // Part name: name, then filename, then content location
                    byte[] name = (byte[]) partHeaders.get(151);
                    if (name == null) {
                        name = (byte[]) partHeaders.get(152);
                        if (name == null) {
                            name = (byte[]) partHeaders.get(142);
                            if (name == null) {
                                return null;
                            }
                        }
                    }
                    composer.a(133);
                    composer.g(name);

                    // A charset is written only when present and nonzero, which here means only
                    // the "text/plain" parts.
                    Integer charset = (Integer) partHeaders.get(129);
                    int charsetValue = charset == null ? 0 : charset;
                    if (charsetValue != 0) {
                        composer.a(129);
                        composer.f(charsetValue);
                    }

                    int partContentTypeLength = partContentTypeStart.getLength();
                    bufferStack.i();
                    composer.i(partContentTypeLength);
                    bufferStack.d();

                    byte[] partContentId = (byte[]) partHeaders.get(192);
                    // The content id is wrapped in angle brackets unless already wrapped: "photo"
                    // is written as "<photo>".
                    if (partContentId != null) {
                        composer.a(192);
                        byte[] quoted;
                        if ('<' == partContentId[0] && '>' == partContentId[partContentId.length - 1]) {
                            quoted = partContentId;
                        } else {
                            quoted = ("<" + new String(partContentId) + ">").getBytes();
                        }
                        // Quoted string: leading quote, text, terminating zero
                        composer.a(34);
                        composer.a.write(quoted, 0, quoted.length);
                        composer.b += quoted.length;
                        composer.a(0);
                    }

                    byte[] partContentLocation = (byte[]) partHeaders.get(142);
                    if (partContentLocation != null) {
                        composer.a(142);
                        composer.g(partContentLocation);
                    }

                    // headerLength is taken before any data is written, so the check below can
                    // confirm that the block grew by exactly the data size.
                    int headerLength = attachmentStart.getLength();
                    int dataLength = 0;
                    byte[] partData = null;
                    // A part with non-null data never reaches the resolver branch below.
                    if (part.b != null) {
                        partData = new byte[part.b.length];
                        System.arraycopy(part.b, 0, partData, 0, part.b.length);
                    }
                    if (partData != null) {
                        composer.a.write(partData, 0, partData.length);
                        composer.b += partData.length;
                        dataLength = partData.length;
                    } else {
                        // Parts with no data are read from composer.resolver instead. Any I/O or
                        // runtime failure there drops the whole PDU with null.
                        InputStream input = null;
                        try {
                            byte[] buffer = new byte[1024];
                            input = composer.resolver.openInputStream(null);
                            int read;
                            while ((read = input.read(buffer)) != -1) {
                                composer.a.write(buffer, 0, read);
                                composer.b += read;
                                dataLength += read;
                            }
                        } catch (IOException | RuntimeException e) {
                            return null;
                        } finally {
                            if (input != null) {
                                try {
                                    input.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    }
                    // The block measured from attachmentStart must have grown by exactly
                    // dataLength since headerLength was taken. Otherwise a RuntimeException stops
                    // the build.
                    if (dataLength != attachmentStart.getLength() - headerLength) {
                        throw new RuntimeException("BUG: Length check failed");
                    }
                    bufferStack.i();
                    // The header length and then the data length are handed to the composer in
                    // that order, inside the same bufferStack.i and bufferStack.d pair used for
                    // the content type.
                    composer.h(headerLength);
                    composer.h(dataLength);
                    bufferStack.d();
                }
                break;
            }
            // The other three types write only the type pair and a short header list; any checked
            // call giving nonzero returns null. Type 133 also writes key 145, and type 135 also
            // writes key 133, without checking the result.
            case 131:
                if (composer.a == null) {
                    composer.a = new ByteArrayOutputStream();
                    composer.b = 0;
                }
                composer.a(140);
                composer.a(131);
                if (composer.d(152) != 0 || composer.d(141) != 0 || composer.d(149) != 0) {
                    return null;
                }
                break;
            case 133:
                if (composer.a == null) {
                    composer.a = new ByteArrayOutputStream();
                    composer.b = 0;
                }
                composer.a(140);
                composer.a(133);
                if (composer.d(152) != 0 || composer.d(141) != 0) {
                    return null;
                }
                composer.d(145);
                break;
            case 135:
                if (composer.a == null) {
                    composer.a = new ByteArrayOutputStream();
                    composer.b = 0;
                }
                composer.a(140);
                composer.a(135);
                if (composer.d(141) != 0 || composer.d(139) != 0 || composer.d(151) != 0 || composer.d(137) != 0) {
                    return null;
                }
                composer.d(133);
                if (composer.d(155) != 0) {
                    return null;
                }
                break;
            default:
                return null;
        }
        // Reached only when a case ends with break; every rejection above has already returned
        // null or thrown.
        return composer.a.toByteArray();
    }

    /**
     * Clear attachments cache for mms sending
     */
    public static void clearCache() {
        mmsParts.clear();
        // AppHelper.cache is dropped together with the download map.
        AppHelper.cache = null;
    }

    /**
     * Opens the Message box from AppHelper's store on the first call and reuses it afterwards;
     * every save in this class goes through it.
     */
    public static Box<Message> getBox(Context context) {
        if (box == null) {
            box = AppHelper.getBoxStore(context).boxFor(Message.class);
        }
        return box;
    }

    /**
     * Marks the status of the messages as delivered to the server and saves them
     */
    public static void markStatusDelivered(Context context, List<Message> messages) {
        // Each message is flagged and stored with its own put; an empty list does nothing.
        for (Message message : messages) {
            message.statusDelivered = true;
            getBox(context).put(message);
        }
    }

    /**
     * Returns true only for an HTTP success whose parsed body reports success. HTTP errors, a
     * missing body, a failure reply and IOException all return false. With markSent set, the
     * messages are passed to the box store's runInTx to be flagged and saved.
     */
    public static boolean sendStatusReport(Context context, String server, List<Message> messages, boolean markSent) {
        // The list is turned into a JSON string with AppHelper's Gson and sent through
        // updateMessages. call.execute runs the request synchronously on the calling thread.
        Call<ApiResponse> call = AppHelper.getApiService(server).updateMessages(AppHelper.getGson().toJson(messages));

        try {
            retrofit2.Response<ApiResponse> response = call.execute();
            if (response.isSuccessful()) {
                ApiResponse res = response.body();
                if (res != null) {
                    if (res.getSuccess()) {
                        if (markSent) {
                            AppHelper.getBoxStore(context).runInTx(new DispatchRunnable(messages, 0, context));
                        }
                        return true;
                    } else {
                        res.getError();
                    }
                }
            } else {
                String errorMessage = String.format("sendStatusReport: %d %s", response.code(), response.message());

            }
        } catch (IOException e) {
            String error = e.getMessage();
        }

        return false;
    }

    public final void setDeliveredDate(Date deliveredDate) {
        this.deliveredDate = deliveredDate;
    }

    public final void setDeliveredParts(int deliveredParts) {
        this.deliveredParts = deliveredParts;
    }

    public final void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public final void setRequireDeliveryReport(boolean requireDeliveryReport) {
        this.requireDeliveryReport = requireDeliveryReport;
    }

    public final void setResultCode(Integer resultCode) {
        this.resultCode = resultCode;
    }

    public final void setSentParts(int sentParts) {
        this.sentParts = sentParts;
    }

    public final void setServer(String server) {
        this.server = server;
    }

    public final void setStatus(String status) {
        this.status = status;
    }

    public final void setStatusDelivered(boolean statusDelivered) {
        this.statusDelivered = statusDelivered;
    }

    /**
     * Forces the SMS path in send, since only "mms" selects MMS.
     */
    public final void setTypeSms() {
        this.type = "sms";
    }

    public final String getAttachments() {
        return this.attachments;
    }

    public final Date getDeliveredDate() {
        return this.deliveredDate;
    }

    public final int getDeliveredParts() {
        return this.deliveredParts;
    }

    public final Integer getDeviceID() {
        return this.deviceID;
    }

    public final Integer getErrorCode() {
        return this.errorCode;
    }

    public final String getGroupID() {
        return this.groupID;
    }

    public final String getMessage() {
        return this.message;
    }

    public final String getNumber() {
        return this.number;
    }

    public final Integer getResultCode() {
        return this.resultCode;
    }

    public final Date getSentDate() {
        return this.sentDate;
    }

    public final int getSentParts() {
        return this.sentParts;
    }

    public final String getServer() {
        return this.server;
    }

    public final Integer getSimSlot() {
        return this.simSlot;
    }

    public final String getStatus() {
        return this.status;
    }

    public final int getTotalParts() {
        return this.totalParts;
    }

    public final String getType() {
        return this.type;
    }

    public final Integer getUserID() {
        return this.userID;
    }

    public final boolean isRequireDeliveryReport() {
        return this.requireDeliveryReport;
    }

    public final boolean isStatusDelivered() {
        return this.statusDelivered;
    }

    /**
     * Sends this message and returns true after handing the request to SmsManager; the later
     * outcome arrives through the receivers named in the intents. Any exception, including missing
     * permissions, sets the Failed state with APP_ERROR and returns false. On success the record
     * is saved before the platform call; on failure it is saved locally only when the status
     * report is not accepted.
     */
    public final boolean send(Context context) {
        try {
            // READ_PHONE_STATE and SEND_SMS must both be granted; a missing one throws into the
            // catch below with the localized message.
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context,
                    Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {

                throw new Exception(context.getString(R.string.error_permissions_required));
            }

            Integer subscriptionId = AppHelper.getSubscriptionId(context, simSlot);
            SmsManager smsManager;

            // On API 22 and up, a null subscription id falls back to the default SMS subscription,
            // and an invalid default aborts through the catch. API 31 and up build the manager
            // with createForSubscriptionId, and older levels use getSmsManagerForSubscriptionId.
            // Below API 22 the default manager is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (subscriptionId == null) {
                    int defaultSubscriptionId = SmsManager.getDefaultSmsSubscriptionId();
                    if (defaultSubscriptionId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                        throw new Exception();
                    }

                    smsManager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? context.getSystemService(SmsManager.class).createForSubscriptionId(defaultSubscriptionId)
                            : SmsManager.getSmsManagerForSubscriptionId(defaultSubscriptionId);
                } else {
                    smsManager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? context.getSystemService(SmsManager.class).createForSubscriptionId(subscriptionId)
                            : SmsManager.getSmsManagerForSubscriptionId(subscriptionId);
                }
            } else {
                smsManager = SmsManager.getDefault();
            }

            if (Objects.equals(type, "mms")) {
                Uri messageUri;
                // create mms attachments list
                ArrayList<Attachment> _Attachments = new ArrayList<>();

                // " a.jpg , b.png " gives "a.jpg" and "b.png". A null list gives no items, while
                // an empty string gives one empty item.
                final String[] items = attachments != null ? attachments.trim().split("\\s*,\\s*") : new String[0];

                for (String item : items) {
                    // A cached item is reused with its earlier name and data, and no request is
                    // made.
                    if (mmsParts.containsKey(item)) {
                        _Attachments.add(mmsParts.get(item));
                        continue;
                    }

                    // A relative item is appended to server with no separator added: server "S/"
                    // and item "a.png" give "S/a.png".
                    final String url = (URLUtil.isHttpUrl(item) || URLUtil.isHttpsUrl(item))
                            ? item
                            : server + item;

                    final Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(url);
                    final Request request = requestBuilder.build();
                    final OkHttpClient client = AppHelper.getHttpClient();
                    // The download runs synchronously on the calling thread. The
                    // try-with-resources closes the response on every path, including the throw
                    // for a non-success code.
                    final Response response = client.newCall(request).execute();

                    try (response) {
                        ResponseBody body = response.body();
                        if (!response.isSuccessful()) {
                            final String error = String.format("Unable to download attachment : %d %s", response.code(), response.message());
                            throw new Exception(error);
                        }

                        // Create attachment
                        final Attachment _Attachment = new Attachment();


                        final MediaType mType = body.contentType();
                        if (mType != null) {
                            final String _t = mType.type() + "/" + mType.subtype();
                            if (ContentType.isSupportedType(_t)) {
                                _Attachment.mimeType = _t;
                            }
                        }
                        if (TextUtils.isEmpty(_Attachment.mimeType)) {
                            final String ext = MimeTypeMap.getFileExtensionFromUrl(url);
                            final String _t = TextUtils.isEmpty(ext) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                            _Attachment.mimeType = ContentType.isSupportedType(_t) ? _t : "image/*";
                        }
                        final String cd = response.header("Content-Disposition");

                        // The name is guessFileName's result, or "file" when that is empty, minus
                        // its last extension, plus "_" and the current milliseconds. "photo.jpg"
                        // becomes "photo_<millis>".
                        String filename = URLUtil.guessFileName(url, cd, _Attachment.mimeType);

                        if (TextUtils.isEmpty(filename)) {
                            filename = "file";
                        }

                        int pos = filename.lastIndexOf(".");
                        if (pos != -1) {
                            filename = filename.substring(0, pos);
                        }
                        _Attachment.name = filename + "_" + System.currentTimeMillis();
                        // body.bytes reads the whole download into memory. Only then is the item
                        // added to both the send list and the cache.
                        _Attachment.data = body.bytes();
                        _Attachments.add(_Attachment);
                        mmsParts.put(item, _Attachment);
                    }
                }

                // Non-empty text becomes the last part, named "text" with type "text/plain", after
                // every downloaded attachment.
                if (!TextUtils.isEmpty(message)) {
                    final Attachment _Attachment = new Attachment();
                    _Attachment.name = "text";
                    _Attachment.mimeType = "text/plain";
                    _Attachment.data = message.getBytes();
                    _Attachments.add(_Attachment);
                }

                // Create temp file
                final String fileName = "send." + Math.abs(new Random().nextLong()) + ".dat";
                final File cacheDir = context.getCacheDir();
                final File sendFile = new File(cacheDir, fileName);

                // Recipients come from number split on '|', so "111|222" gives two addresses.
                final byte[] _MMS_Bytes = buildPdu(context, subscriptionId, number.split("\\|"), _Attachments);
                // Save Pdu to temp file
                final String contentAuthority = context.getPackageName() + ".MmsFileProvider";
                messageUri = new Uri.Builder()
                        .authority(contentAuthority)
                        .path(fileName)
                        .scheme(ContentResolver.SCHEME_CONTENT).build();

                final Intent sent = new Intent(context.getApplicationContext(), MmsSentReceiver.class)
                        .setAction("MMS_SENT")
                        .putExtra("EXTRA_MESSAGE_ID", iD);

                // A one-shot immutable sent intent with a fresh request code from count; the
                // message ID travels as an extra.
                final PendingIntent sentIntent = PendingIntent.getBroadcast(context.getApplicationContext(), count++, sent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);

                // A write error only clears messageUri, which leads to the failure branch below
                // with resultCode 5 instead of the catch-all.
                try (FileOutputStream writer = new FileOutputStream(sendFile)) {
                    writer.write(_MMS_Bytes);
                } catch (IOException e) {
                    Log.e("SMS_GATEWAY", "Error writing send file", e);
                    messageUri = null;
                }

                // Group MMS is turned off, and the size limit is 800 * 1024 = 819200 bytes.
                Bundle configOverrides = new Bundle();
                configOverrides.putBoolean(SmsManager.MMS_CONFIG_GROUP_MMS_ENABLED, false);
                configOverrides.putInt(SmsManager.MMS_CONFIG_MAX_MESSAGE_SIZE, 800 * 1024);

                totalParts = 1;
                if (messageUri != null) {
                    // The record is saved with totalParts already set before sendMultimediaMessage
                    // starts.
                    getBox(context).put(this);
                    smsManager.sendMultimediaMessage(context.getApplicationContext(), messageUri, null, configOverrides, sentIntent);
                    return true;
                } else {
                    Log.e("SMS_GATEWAY", "Error writing Mms data");
                    status = "Failed";
                    deliveredDate = new Date();
                    statusDelivered = false;
                    resultCode = 5;
                    if (!reportStatus(context)) {
                        getBox(context).put(this);
                    }
                    return false;
                }

            } else {
                // divideMessage splits the text into sendable parts. Each part gets its own sent
                // intent and, when requireDeliveryReport is set, its own delivery intent.
                final ArrayList<String> parts = smsManager.divideMessage(message);

                Context applicationContext = context.getApplicationContext();
                final Intent send = new Intent(applicationContext, SentReceiver.class)
                        .setAction("SMS_SENT")
                        .putExtra("EXTRA_MESSAGE_ID", iD);

                final int partsCount = parts.size();

                final ArrayList<PendingIntent> sentIntents = new ArrayList<>(partsCount);

                final ArrayList<PendingIntent> deliveryIntents;
                final Intent deliver;

                if (requireDeliveryReport) {
                    deliveryIntents = new ArrayList<>(partsCount);

                    Context applicationContext1 = context.getApplicationContext();
                    deliver = new Intent(applicationContext1, DeliveryReceiver.class)
                            .setAction("SMS_DELIVERED")
                            .putExtra("EXTRA_MESSAGE_ID", iD);

                } else {
                    deliver = null;
                    deliveryIntents = null;
                }

                // count is raised once per part, and that part's sent and delivery intents share
                // the value. They differ in target class and action, so they stay separate
                // PendingIntents. For a 3-part message starting at count 10, the request codes are
                // 11, 12 and 13.
                for (int i = 1; i <= partsCount; i++) {
                    count++;
                    sentIntents.add(PendingIntent.getBroadcast(context.getApplicationContext(), count, send, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT));

                    if (deliver != null) {
                        final PendingIntent deliveredIntent = PendingIntent.getBroadcast(context.getApplicationContext(), count, deliver, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
                        Objects.requireNonNull(deliveryIntents).add(deliveredIntent);
                    }
                }

                totalParts = partsCount;

                getBox(context).put(this);

                // deliveryIntents is null when no report is required, and the platform then
                // schedules no delivery callbacks.
                smsManager.sendMultipartTextMessage(number, null, parts, sentIntents, deliveryIntents);
                return true;
            }
        } catch (Exception e) {
            final String error = e.getMessage();

            // The message is marked Failed, with deliveredDate set to now and resultCode set to
            // APP_ERROR. When reportStatus succeeds, the server report path flags and stores the
            // message, so the local put here runs only when the report fails.
            status = "Failed";
            deliveredDate = new Date();
            statusDelivered = false;
            resultCode = APP_ERROR;
            if (!reportStatus(context)) {
                getBox(context).put(this);
            }
        }
        return false;
    }

    /**
     * Reports only this message to the message's own server, with markSent true, and returns
     * sendStatusReport's result.
     */
    public final boolean reportStatus(Context context) {
        final List<Message> messages = new ArrayList<>();
        messages.add(this);

        boolean reported = sendStatusReport(context, server, messages, true);
        if (reported) {
            String.format("Status report of Message #%d sent successfully.", iD);
        } else {
            String.format("Unable to send status report of Message #%d.", iD);
        }
        return reported;
    }
}

// Stand-in for the MMS send request (m-send-req): its headers and its multipart body.
package com.mibeto.sms.mms.pdu;

public class SendReq {
    public PduHeaders headers;
    public PduBody body;

    public SendReq(int kind) {
    }
}

// Stand-in for a position mark in the MMS composer's current buffer.
package com.mibeto.sms.mms.pdu;

public class PositionMarker {
    private final PduComposer composer;
    private final int start;

    PositionMarker(PduComposer composer, int start) {
        this.composer = composer;
        this.start = start;
    }

    /** Bytes written since the mark. */
    public int getLength() {
        return composer.b - start;
    }
}

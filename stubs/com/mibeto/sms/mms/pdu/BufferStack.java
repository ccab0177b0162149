// Stand-in for the MMS composer's buffer stack: nested buffers, so a length can be written before its bytes.
package com.mibeto.sms.mms.pdu;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;

public class BufferStack {
    private final PduComposer composer;
    private final ArrayDeque<ByteArrayOutputStream> buffers = new ArrayDeque<>();
    private final ArrayDeque<Integer> positions = new ArrayDeque<>();
    private ByteArrayOutputStream popped;

    public BufferStack(PduComposer composer) {
        this.composer = composer;
    }

    /** Puts the composer's buffer aside and gives it an empty one. */
    public void h() {
        buffers.push(composer.a);
        positions.push(composer.b);
        composer.a = new ByteArrayOutputStream();
        composer.b = 0;
    }

    /** Marks the current position. */
    public PositionMarker g() {
        return new PositionMarker(composer, composer.b);
    }

    /** Returns to the buffer put aside; the one left is held for d(). */
    public void i() {
        popped = composer.a;
        composer.a = buffers.pop();
        composer.b = positions.pop();
    }

    /** Appends the buffer left by i() to the current one. */
    public void d() {
        byte[] bytes = popped.toByteArray();
        composer.a.write(bytes, 0, bytes.length);
        composer.b += bytes.length;
        popped = null;
    }
}

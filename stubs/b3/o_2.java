// Stand-in for the MMS composer's buffer stack: nested buffers, so a length can be written before its bytes.
package b3;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;

public class o_2 {
    private final n7.c_2 composer;
    private final ArrayDeque<ByteArrayOutputStream> buffers = new ArrayDeque<>();
    private final ArrayDeque<Integer> positions = new ArrayDeque<>();
    private ByteArrayOutputStream popped;

    public o_2(n7.c_2 composer) {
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
    public p_2 g() {
        return new p_2(composer, composer.b);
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

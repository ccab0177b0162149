// Stand-in for a position mark in the MMS composer's current buffer.
package b3;

public class p_2 {
    private final n7.c_2 composer;
    private final int start;

    p_2(n7.c_2 composer, int start) {
        this.composer = composer;
        this.start = start;
    }

    /** Bytes written since the mark. */
    public int a() {
        return composer.b - start;
    }
}

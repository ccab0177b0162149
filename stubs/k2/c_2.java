// Stand-in for the SMIL <par> element, one slide.
package k2;

public class c_2 extends l2.b_2 {
    public c_2() {
        super("par");
    }
}

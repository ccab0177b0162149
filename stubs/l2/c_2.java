// Stand-in for the SMIL <layout> element.
package l2;

public class c_2 extends b_2 {
    public c_2() {
        super("layout");
    }
}

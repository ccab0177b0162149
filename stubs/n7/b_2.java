// Stand-in for an MMS encoded string value: text bytes with their MIBenum charset.
package n7;

import java.nio.charset.StandardCharsets;

public class b_2 {
    final int a;
    final byte[] b;

    public b_2(int charset, byte[] text) {
        a = charset;
        b = text;
    }

    public b_2(String text) {
        this(106, text.getBytes(StandardCharsets.UTF_8)); // 106 is UTF-8
    }
}

// Stand-in for an MMS body part: its headers keyed by field number and its data.
package n7;

import java.util.HashMap;

public class e_2 {
    public final HashMap<Integer, Object> a = new HashMap<>();
    public byte[] b;

    /** Sets the Content-ID (192). */
    public void b(byte[] contentId) {
        a.put(192, contentId);
    }

    /** Returns the Content-Location (142). */
    public String a() {
        byte[] location = (byte[]) a.get(142);
        return location == null ? null : new String(location);
    }
}

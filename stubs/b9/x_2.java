// Stand-in for the MMS multipart body: the parts in order and lookups by their identifying headers.
package b9;

import java.util.HashMap;
import java.util.Vector;

public class x_2 {
    public Vector<n7.e_2> h;
    public HashMap<String, n7.e_2> i; // by Content-ID
    public HashMap<String, n7.e_2> j; // by Content-Location
    public HashMap<String, n7.e_2> k; // by name
    public HashMap<String, n7.e_2> l; // by file name

    public x_2(int kind) {
    }

    /** Indexes a part under each of its identifying headers that is set. */
    public void e(n7.e_2 part) {
        index(i, part, 192);
        index(j, part, 142);
        index(k, part, 151);
        index(l, part, 152);
    }

    private static void index(HashMap<String, n7.e_2> map, n7.e_2 part, int field) {
        byte[] key = (byte[]) part.a.get(field);
        if (key != null) {
            map.put(new String(key), part);
        }
    }
}

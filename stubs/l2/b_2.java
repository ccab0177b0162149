// Stand-in for a SMIL element: tag, attributes in order, child elements.
package l2;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class b_2 {
    public final String tag;
    public final LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
    public final ArrayList<b_2> children = new ArrayList<>();

    public b_2(String tag) {
        this.tag = tag;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public void appendChild(b_2 child) {
        children.add(child);
    }
}

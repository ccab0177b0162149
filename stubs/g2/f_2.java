// Stand-in for the SMIL serializer: writes an element and its children as XML.
package g2;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public class f_2 {
    public static void Q(Writer out, l2.b_2 element) throws IOException {
        out.write("<" + element.tag);
        for (Map.Entry<String, String> attribute : element.attributes.entrySet()) {
            String value = attribute.getValue().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
            out.write(" " + attribute.getKey() + "=\"" + value + "\"");
        }
        if (element.children.isEmpty()) {
            out.write("/>");
            return;
        }
        out.write(">");
        for (l2.b_2 child : element.children) {
            Q(out, child);
        }
        out.write("</" + element.tag + ">");
    }
}

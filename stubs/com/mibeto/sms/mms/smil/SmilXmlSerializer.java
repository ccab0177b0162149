// Stand-in for the SMIL serializer: writes an element and its children as XML.
package com.mibeto.sms.mms.smil;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public class SmilXmlSerializer {
    public static void serialize(Writer out, SmilElement element) throws IOException {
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
        for (SmilElement child : element.children) {
            serialize(out, child);
        }
        out.write("</" + element.tag + ">");
    }
}

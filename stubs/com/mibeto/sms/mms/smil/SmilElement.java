// Stand-in for a SMIL element: tag, attributes in order, child elements.
package com.mibeto.sms.mms.smil;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class SmilElement {
    public final String tag;
    public final LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
    public final ArrayList<SmilElement> children = new ArrayList<>();

    public SmilElement(String tag) {
        this.tag = tag;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public void appendChild(SmilElement child) {
        children.add(child);
    }
}

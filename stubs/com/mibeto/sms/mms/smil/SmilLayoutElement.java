// Stand-in for the SMIL <layout> element.
package com.mibeto.sms.mms.smil;

public class SmilLayoutElement extends SmilElement {
    public SmilLayoutElement() {
        super("layout");
    }
}

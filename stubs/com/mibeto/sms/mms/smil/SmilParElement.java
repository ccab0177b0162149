// Stand-in for the SMIL <par> element, one slide.
package com.mibeto.sms.mms.smil;

public class SmilParElement extends SmilElement {
    public SmilParElement() {
        super("par");
    }
}

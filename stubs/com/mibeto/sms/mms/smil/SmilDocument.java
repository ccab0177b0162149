// Stand-in for a SMIL document: makes its elements and holds the root.
package com.mibeto.sms.mms.smil;

public class SmilDocument {
    private SmilElement root;

    /** SMIL is written without a document type, so none is kept. */
    public SmilDocument(Object documentType) {
    }

    public SmilElement createElement(String tag) {
        switch (tag) {
            case "layout":
                return new SmilLayoutElement();
            case "par":
                return new SmilParElement();
            default:
                return new SmilElement(tag);
        }
    }

    public void appendChild(SmilElement element) {
        root = element;
    }

    public SmilElement getDocumentElement() {
        return root;
    }
}

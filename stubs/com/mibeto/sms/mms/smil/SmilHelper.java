// Stand-in for the SMIL helper that adds slides and media elements.
package com.mibeto.sms.mms.smil;

public class SmilHelper {
    /** Appends a new <par> to the document's <body> and returns it. */
    public static SmilParElement addPar(SmilDocument document) {
        SmilParElement par = (SmilParElement) document.createElement("par");
        for (SmilElement child : document.getDocumentElement().children) {
            if (child.tag.equals("body")) {
                child.appendChild(par);
            }
        }
        return par;
    }

    /** A media element of the given tag showing src. */
    public static SmilElement createMediaElement(String tag, SmilDocument document, String src) {
        SmilElement media = document.createElement(tag);
        media.setAttribute("src", src);
        return media;
    }
}

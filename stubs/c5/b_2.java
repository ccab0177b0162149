// Stand-in for the SMIL helper that adds slides and media elements.
package c5;

public class b_2 {
    /** Appends a new <par> to the document's <body> and returns it. */
    public static k2.c_2 f(l2.a_2 document) {
        k2.c_2 par = (k2.c_2) document.createElement("par");
        for (l2.b_2 child : document.getDocumentElement().children) {
            if (child.tag.equals("body")) {
                child.appendChild(par);
            }
        }
        return par;
    }

    /** A media element of the given tag showing src. */
    public static l2.b_2 q(String tag, l2.a_2 document, String src) {
        l2.b_2 media = document.createElement(tag);
        media.setAttribute("src", src);
        return media;
    }
}

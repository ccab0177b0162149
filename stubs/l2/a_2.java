// Stand-in for a SMIL document: makes its elements and holds the root.
package l2;

public class a_2 {
    private b_2 root;

    /** SMIL is written without a document type, so none is kept. */
    public a_2(Object documentType) {
    }

    public b_2 createElement(String tag) {
        switch (tag) {
            case "layout":
                return new c_2();
            case "par":
                return new k2.c_2();
            default:
                return new b_2(tag);
        }
    }

    public void appendChild(b_2 element) {
        root = element;
    }

    public b_2 getDocumentElement() {
        return root;
    }
}

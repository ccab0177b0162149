// Stand-in for the MMS content-type check: the types an MMS slide can carry.
package m7;

public class b_2 {
    /** True for text, XHTML/HTML, vCard, image, video and audio types; false for null. */
    public static boolean a(String type) {
        if (type == null) {
            return false;
        }
        return type.equals("text/plain") || type.equals("text/html") || type.equals("text/x-vCard")
                || type.equalsIgnoreCase("application/vnd.wap.xhtml+xml")
                || type.startsWith("image/") || type.startsWith("video/") || type.startsWith("audio/");
    }
}

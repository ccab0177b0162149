// Stand-in for the MMS send request (m-send-req): its headers and its multipart body.
package g2;

public class l_2 {
    public l5.c_2 h;
    public b9.x_2 i;

    public l_2(int kind) {
    }
}

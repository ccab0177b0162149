// Stand-in for the messaging library's source of a registration token.
package messaging;

public interface TokenSource {
    String fetch() throws Exception;
}

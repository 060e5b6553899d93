package websocket;

/**
 * Events of a {@link SocketClient}: the STOMP session opened, closed, failed, or the server sent an
 * ERROR frame.
 */
public interface SocketListener {
    void onFailure(String message, Throwable error);

    void onConnected(String message);

    void onDisconnected();

    void onErrorMessage(String message);
}

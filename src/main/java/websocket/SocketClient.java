/*
 * Runs a STOMP session over a WebSocket and reports its events to a SocketListener. connect builds
 * the CONNECT frame, opens the socket asynchronously and sends the frame once the handshake
 * completes. Incoming text frames are split into a command and a body: CONNECTED marks the session
 * up, and ERROR forwards the body. The connecting, connected and closed flags are written both by
 * caller threads and by the socket's callback threads. sendMessage does nothing until CONNECTED
 * has arrived, so callers should wait for onConnected before sending.
 */
package websocket;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * A STOMP 1.2 client over a WebSocket: connect sends CONNECT and reports CONNECTED, sendMessage
 * sends a JSON body to a destination, disconnect sends DISCONNECT and closes. An http(s) address is
 * reached as ws(s).
 */
public class SocketClient {
    private final SocketListener listener;
    private WebSocket socket;
    /**
     * Volatile because these flags are read without the lock and set from socket callback threads.
     */
    private volatile boolean connecting;
    private volatile boolean connected;
    private volatile boolean closed;

    public SocketClient(SocketListener listener) {
        this.listener = listener;
    }

    public synchronized void connect(String url, String login, String passcode) {
        connecting = true;
        closed = false;
        try {
            String wsUrl = url.replaceFirst("^http", "ws");
            final String host = URI.create(wsUrl).getHost();
            // Heart-beat 0,0 asks for no heartbeats in either direction.
            final StringBuilder connectFrame = new StringBuilder("CONNECT\naccept-version:1.2\nheart-beat:0,0\nhost:").append(host).append('\n');
            if (login != null) {
                connectFrame.append("login:").append(login).append('\n');
            }
            if (passcode != null) {
                connectFrame.append("passcode:").append(passcode).append('\n');
            }
            // The empty line ends the headers and the NUL byte terminates the STOMP frame.
            connectFrame.append('\n').append('\0');
            socket = new WebSocketFactory().setConnectionTimeout(15000).createSocket(wsUrl);
            socket.addListener(new WebSocketAdapter() {
                @Override
                public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
                    websocket.sendText(connectFrame.toString());
                }

                @Override
                public void onTextMessage(WebSocket websocket, String text) {
                    // If the text has no newline, indexOf gives -1, Math.max clamps it to 0, and
                    // the empty command matches neither branch.
                    String command = text.substring(0, Math.max(0, text.indexOf('\n'))).trim();
                    int bodyStart = text.indexOf("\n\n");
                    // The body starts after the first blank line and has its NUL stripped, so
                    // "ERROR\nmessage:x\n\nbad\0" yields "bad".
                    String body = bodyStart < 0 ? "" : text.substring(bodyStart + 2).replace("\0", "");
                    if ("CONNECTED".equals(command)) {
                        connecting = false;
                        connected = true;
                        listener.onConnected(text);
                    } else if ("ERROR".equals(command)) {
                        listener.onErrorMessage(body);
                    }
                }

                @Override
                public void onConnectError(WebSocket websocket, WebSocketException exception) {
                    connecting = false;
                    closed = true;
                    listener.onFailure(exception.getMessage(), exception);
                }

                @Override
                public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                                           WebSocketFrame clientCloseFrame, boolean closedByServer) {
                    connecting = false;
                    connected = false;
                    closed = true;
                    listener.onDisconnected();
                }
            });
            // Returns at once; success or failure arrives later through the listener.
            socket.connectAsynchronously();
        } catch (Exception e) {
            connecting = false;
            closed = true;
            listener.onFailure(e.getMessage(), e);
        }
    }

    public void sendMessage(String destination, String json) {
        // Frames sent before CONNECTED or after disconnect are dropped without notice.
        if (socket != null && connected) {
            socket.sendText("SEND\ndestination:" + destination + "\ncontent-type:application/json\n\n" + json + "\0");
        }
    }

    public synchronized void disconnect() {
        if (socket != null) {
            if (connected) {
                // DISCONNECT is sent only if the STOMP session was established.
                socket.sendText("DISCONNECT\n\n\0");
            }
            socket.disconnect();
        }
        // The flags are reset even when no socket was ever created.
        connected = false;
        connecting = false;
        closed = true;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isClosed() {
        return closed;
    }
}

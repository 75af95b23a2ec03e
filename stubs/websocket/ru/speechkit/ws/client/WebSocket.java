/*
 * Stand-in for the library's own WebSocket client package, which can't be had: a thin layer that
 * hands every call on to nv-websocket-client, in the shapes that internal.WebSocket uses (its
 * callbacks carry an extra message).
 */
package ru.speechkit.ws.client;

import java.util.List;
import java.util.Map;

/**
 * Wraps a single nv-websocket-client socket. The send, extension and connect calls pass straight
 * through and return this wrapper for chaining. Each listener event reports this wrapper in place
 * of the library socket and rewraps exceptions and frames in this package's types. The connect and
 * connect-error messages are built from the socket URI.
 */
public class WebSocket {
    private final com.neovisionaries.ws.client.WebSocket socket;

    WebSocket(com.neovisionaries.ws.client.WebSocket socket) {
        this.socket = socket;
    }

    public WebSocket addExtension(String extension) {
        socket.addExtension(extension);
        return this;
    }

    public WebSocket addListener(final WebSocketAdapter listener) {
        socket.addListener(new com.neovisionaries.ws.client.WebSocketAdapter() {
            @Override
            public void onConnected(com.neovisionaries.ws.client.WebSocket ws,
                                    Map<String, List<String>> headers) throws Exception {
                listener.onConnected(WebSocket.this, headers, "Connected to " + ws.getURI());
            }

            @Override
            public void onConnectError(com.neovisionaries.ws.client.WebSocket ws,
                                       com.neovisionaries.ws.client.WebSocketException exception) throws Exception {
                listener.onConnectError(WebSocket.this, new WebSocketException(exception),
                        "Failed to connect to " + ws.getURI());
            }

            @Override
            public void onDisconnected(com.neovisionaries.ws.client.WebSocket ws,
                                       com.neovisionaries.ws.client.WebSocketFrame serverFrame,
                                       com.neovisionaries.ws.client.WebSocketFrame clientFrame,
                                       boolean closedByServer) throws Exception {
                listener.onDisconnected(WebSocket.this, new WebSocketFrame(serverFrame),
                        new WebSocketFrame(clientFrame), closedByServer);
            }

            @Override
            public void onTextMessage(com.neovisionaries.ws.client.WebSocket ws, String text) throws Exception {
                listener.onTextMessage(WebSocket.this, text);
            }

            @Override
            public void onBinaryMessage(com.neovisionaries.ws.client.WebSocket ws, byte[] binary) throws Exception {
                listener.onBinaryMessage(WebSocket.this, binary);
            }

            @Override
            public void onError(com.neovisionaries.ws.client.WebSocket ws,
                                com.neovisionaries.ws.client.WebSocketException cause) throws Exception {
                listener.onError(WebSocket.this, new WebSocketException(cause));
            }
        });
        return this;
    }

    public void connectAsynchronously() {
        socket.connectAsynchronously();
    }

    public WebSocket sendText(String text) {
        socket.sendText(text);
        return this;
    }

    public WebSocket sendBinary(byte[] data) {
        socket.sendBinary(data);
        return this;
    }

    public WebSocket sendClose(int closeCode, String reason) {
        socket.sendClose(closeCode, reason);
        return this;
    }
}

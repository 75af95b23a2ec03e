/*
 * Stand-in for the library's own WebSocket client package, which can't be had: a thin layer that
 * hands every call on to nv-websocket-client, in the shapes that internal.WebSocket uses (its
 * callbacks carry an extra message).
 */
package ru.speechkit.ws.client;

import java.util.List;
import java.util.Map;

/**
 * Empty callbacks for a {@link WebSocket}; override the ones you need.
 */
public class WebSocketAdapter {
    public void onConnected(WebSocket websocket, Map<String, List<String>> headers, String message) throws Exception {
    }

    public void onConnectError(WebSocket websocket, WebSocketException exception, String message) throws Exception {
    }

    public void onDisconnected(WebSocket websocket, WebSocketFrame serverFrame, WebSocketFrame clientFrame,
                               boolean closedByServer) throws Exception {
    }

    public void onTextMessage(WebSocket websocket, String text) throws Exception {
    }

    public void onBinaryMessage(WebSocket websocket, byte[] binary) throws Exception {
    }

    public void onError(WebSocket websocket, WebSocketException exception) throws Exception {
    }
}

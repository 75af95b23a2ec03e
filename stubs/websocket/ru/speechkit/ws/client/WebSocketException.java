/*
 * Stand-in for the library's own WebSocket client package, which can't be had: a thin layer that
 * hands every call on to nv-websocket-client, in the shapes that internal.WebSocket uses (its
 * callbacks carry an extra message).
 */
package ru.speechkit.ws.client;

public class WebSocketException extends Exception {
    public WebSocketException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}

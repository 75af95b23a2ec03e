/*
 * Stand-in for the library's own WebSocket client package, which can't be had: a thin layer that
 * hands every call on to nv-websocket-client, in the shapes that internal.WebSocket uses (its
 * callbacks carry an extra message).
 */
package ru.speechkit.ws.client;

import java.io.IOException;

import javax.net.ssl.SSLSocketFactory;

public class WebSocketFactory {
    private final com.neovisionaries.ws.client.WebSocketFactory factory =
            new com.neovisionaries.ws.client.WebSocketFactory();

    public WebSocketFactory setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        factory.setSSLSocketFactory(sslSocketFactory);
        return this;
    }

    public WebSocket createSocket(String uri) throws IOException {
        return new WebSocket(factory.createSocket(uri));
    }
}

/*
 * Part of the engine stand-in (see Engine): the engine's end of one exchange with the speech
 * service. Every exchange goes through the project's own internal.WebSocket (created with this
 * object's handle, whose call_on... natives come back here through ShadowWebSocket); the service
 * is the stand-in in SpeechService unless the engine.serviceUrl system property names another.
 */
package ru.yandex.speechkit.internal;

import java.net.URI;

public final class ServiceConnection {
    /** What the engine hears from the service; called on the socket's threads. */
    public interface Listener {
        void onOpened();

        void onText(String text);

        void onBinary(byte[] data);

        /** The connection failed or closed; no more messages come. */
        void onLost(String reason);
    }

    private final Listener listener;
    private final long handle;
    private final WebSocket socket;
    private volatile boolean opened;
    private volatile boolean lost;
    private long nextSendId;

    public ServiceConnection(Listener listener) {
        this.listener = listener;
        this.handle = Engine.register(this);
        final String url = Engine.serviceUrl();
        this.socket = new WebSocket(url, URI.create(url).getHost(), handle);
    }

    public void open() {
        socket.open();
    }

    public boolean isOpened() {
        return opened && !lost;
    }

    public boolean isLost() {
        return lost;
    }

    /** Sends a text message; false when the connection is not open. */
    public boolean sendText(String text) {
        try {
            socket.sendText(text);
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public boolean sendData(byte[] data) {
        try {
            final long id;
            synchronized (this) {
                id = ++nextSendId;
            }
            socket.sendData(data, id);
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /** Closes the connection and releases its handle; the listener hears nothing more. */
    public void close() {
        lost = true;
        socket.close();
        socket.destroy();
    }

    void opened() {
        opened = true;
        if (!lost) {
            listener.onOpened();
        }
    }

    void text(String text) {
        if (!lost) {
            listener.onText(text);
        }
    }

    void binary(byte[] data) {
        if (!lost) {
            listener.onBinary(data);
        }
    }

    void lost(String reason) {
        if (!lost) {
            lost = true;
            listener.onLost(reason);
        }
    }
}

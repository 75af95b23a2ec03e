/*
 * Part of the engine stand-in (see Engine): internal.WebSocket reports each connection event
 * through its call_on... natives; the handle names a ServiceConnection, which hears them.
 */
package ru.yandex.speechkit.internal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each call_on... passes its event to the ServiceConnection the handle names and skips any other
 * object. Failure and close both reach lost. call_onDestroy releases the handle, and
 * call_onReadyToRemoveData does nothing.
 */
@Implements(WebSocket.class)
public class ShadowWebSocket {
    private static ServiceConnection connection(long handle) {
        final Object connection = Engine.get(handle);
        return connection instanceof ServiceConnection ? (ServiceConnection) connection : null;
    }

    @Implementation
    protected void call_onDestroy(long handle) {
        Engine.release(handle);
    }

    @Implementation
    protected void call_onFailure(long handle, String reason) {
        final ServiceConnection connection = connection(handle);
        if (connection != null) {
            connection.lost("failure: " + reason);
        }
    }

    @Implementation
    protected void call_onByteMessageReceived(long handle, byte[] bytes) {
        final ServiceConnection connection = connection(handle);
        if (connection != null) {
            connection.binary(bytes);
        }
    }

    @Implementation
    protected void call_onTextMessageReceived(long handle, String text) {
        final ServiceConnection connection = connection(handle);
        if (connection != null) {
            connection.text(text);
        }
    }

    @Implementation
    protected void call_onConnectionOpened(long handle) {
        final ServiceConnection connection = connection(handle);
        if (connection != null) {
            connection.opened();
        }
    }

    @Implementation
    protected void call_onConnectionClosed(long handle) {
        final ServiceConnection connection = connection(handle);
        if (connection != null) {
            connection.lost("closed");
        }
    }

    @Implementation
    protected void call_onReadyToRemoveData(long handle, long sendId) {
        // The data was copied into the frame; nothing is kept for it.
    }
}

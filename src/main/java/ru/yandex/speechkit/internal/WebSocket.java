/*
 * Connects a native-side WebSocket to a Java WebSocket client. Each instance holds a native handle
 * and reports every connection event back through the call_ native methods with that handle. open
 * builds a client whose TLS sockets get SNI, attaches a listener and connects in the background.
 * The listener clears the client field on a connect error, disconnect or error, so open can be
 * called again. close, sendData and sendText act on the current client, and all four public
 * methods, plus the listener's field resets, synchronize on this instance.
 */
package ru.yandex.speechkit.internal;

import android.net.SSLCertificateSocketFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import ru.speechkit.ws.client.WebSocketAdapter;
import ru.speechkit.ws.client.WebSocketException;
import ru.speechkit.ws.client.WebSocketFactory;
import ru.speechkit.ws.client.WebSocketFrame;

class WebSocket extends NativeHandleHolder {

    private static final String TAG = "WebSocket";
    /**
     * WebSocket status code for a normal closure, sent by close.
     */
    private static final int CODE_CLOSE_NORMAL = 1000;

    @NonNull
    private final String url;
    /**
     * Kept apart from url so the SNI name for sockets built without a host argument is the
     * caller's choice.
     */
    @NonNull
    private final String host;
    /**
     * Null before open, after a failed create, and once the listener sees a connect error,
     * disconnect or error; reads and writes hold this instance's lock.
     */
    @Nullable
    private ru.speechkit.ws.client.WebSocket webSocket;

    public WebSocket(@NonNull final String url, @NonNull final String host, final long nativeHandle) {
        SKLog.logMethodWithTag(TAG, url, nativeHandle);
        this.url = url;
        this.host = host;
        // The handle is stored before any event can fire, since every event is reported against
        // it.
        this.setNativeHandle(nativeHandle);
    }

    public synchronized void open() {
        SKLog.logMethodWithTag(TAG);

        // A second open while a client exists only logs, so one instance never runs two
        // connections.
        if (webSocket != null) {
            SKLog.d("Socket is already opened");
            return;
        }

        try {
            webSocket = new WebSocketFactory()
                    .setSSLSocketFactory(new SSLSocketFactory() {
                        @NonNull
                        private final SSLCertificateSocketFactory factory =
                                (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(0);

                        @Override
                        public Socket createSocket() throws IOException {
                            final Socket socket = factory.createSocket();

                            // Here host is the outer field, and the cast expects the platform
                            // factory to return an SSLSocket.
                            SocketSNIUtility.enableSNI(factory, (SSLSocket) socket, host);

                            return socket;
                        }

                        @Override
                        public String[] getDefaultCipherSuites() {
                            return factory.getDefaultCipherSuites();
                        }

                        @Override
                        public String[] getSupportedCipherSuites() {
                            return factory.getSupportedCipherSuites();
                        }

                        @Override
                        public Socket createSocket(final Socket s, final String host, final int port,
                                final boolean autoClose) throws IOException {
                            final Socket socket = factory.createSocket(s, host, port, autoClose);

                            // Here host is this method's parameter, which shadows the field, so
                            // SNI names the host the client passes for this socket.
                            SocketSNIUtility.enableSNI(factory, (SSLSocket) socket, host);

                            return socket;
                        }

                        @Override
                        public Socket createSocket(final String host, final int port) throws IOException {
                            return factory.createSocket(host, port);
                        }

                        @Override
                        public Socket createSocket(final String host, final int port,
                                final InetAddress localHost, final int localPort) throws IOException {
                            return factory.createSocket(host, port, localHost, localPort);
                        }

                        @Override
                        public Socket createSocket(final InetAddress host,
                                final int port) throws IOException {
                            return factory.createSocket(host, port);
                        }

                        @Override
                        public Socket createSocket(final InetAddress address, final int port,
                                final InetAddress localAddress, final int localPort) throws IOException {
                            return factory.createSocket(address, port, localAddress, localPort);
                        }
                    })
                    .createSocket(url);

        } catch (final IOException e) {

            SKLog.d(TAG, "Error while creating the socket", e.getMessage());
            // Creation failed before any connect attempt. The failure goes to native and the field
            // stays null, so a later open can try again.
            WebSocket.this.call_onFailure(WebSocket.this.getNativeHandle(), e.getMessage());
            return;

        }

        // Asks for per-message compression in the handshake; the server may decline it.
        webSocket.addExtension("permessage-deflate");

        webSocket.addListener(new WebSocketAdapter() {
            @Override
            public void onConnectError(final ru.speechkit.ws.client.WebSocket websocket,
                    final WebSocketException exception, final String message) throws Exception {
                SKLog.d(TAG, "onConnectError with " + message + ": " + exception.getMessage());

                // The native callback runs without this instance's lock; only the field reset is
                // synchronized.
                WebSocket.this.call_onFailure(WebSocket.this.getNativeHandle(), exception.getMessage());
                synchronized (WebSocket.this) {
                    WebSocket.this.webSocket = null;
                }
            }

            @Override
            public void onConnected(final ru.speechkit.ws.client.WebSocket websocket,
                    final Map<String, List<String>> headers, final String message) throws Exception {
                SKLog.d(TAG, "onConnected with " + message + ": headers = " + headers);
                // Opening is reported only here, after the asynchronous connect succeeds; the
                // field was already set by open.
                WebSocket.this.call_onConnectionOpened(WebSocket.this.getNativeHandle());
            }

            @Override
            public void onDisconnected(final ru.speechkit.ws.client.WebSocket websocket,
                    final WebSocketFrame serverFrame, final WebSocketFrame clientFrame,
                    final boolean closedByServer) throws Exception {
                SKLog.d(TAG, "onDisconnected: by server = " + closedByServer);

                // Fires for server-initiated and client-initiated closes alike, then drops the
                // client so open can start a new one.
                WebSocket.this.call_onConnectionClosed(WebSocket.this.getNativeHandle());
                synchronized (WebSocket.this) {
                    WebSocket.this.webSocket = null;
                }
            }

            @Override
            public void onTextMessage(final ru.speechkit.ws.client.WebSocket websocket,
                    final String text) throws Exception {
                SKLog.d(TAG, "onTextMessage");
                WebSocket.this.call_onTextMessageReceived(WebSocket.this.getNativeHandle(), text);
            }

            @Override
            public void onBinaryMessage(final ru.speechkit.ws.client.WebSocket websocket,
                    final byte[] binary) throws Exception {
                SKLog.d(TAG, "onBinaryMessage: length = " + binary.length);
                WebSocket.this.call_onByteMessageReceived(WebSocket.this.getNativeHandle(), binary);
            }

            @Override
            public void onError(final ru.speechkit.ws.client.WebSocket websocket,
                    final WebSocketException exception) throws Exception {
                SKLog.d(TAG, "onError: cause = " + exception.getMessage());

                // Native gets the failure and the client field is cleared, as for a connect error.
                WebSocket.this.call_onFailure(WebSocket.this.getNativeHandle(), exception.getMessage());
                synchronized (WebSocket.this) {
                    WebSocket.this.webSocket = null;
                }
            }
        });

        // Returns at once; the outcome arrives through onConnected or onConnectError.
        webSocket.connectAsynchronously();
    }

    public synchronized void close() {
        SKLog.logMethodWithTag(TAG);

        if (webSocket != null) {
            // Only starts the closing handshake. The field is cleared later in onDisconnected, so
            // sends made in between still go to this client.
            webSocket.sendClose(CODE_CLOSE_NORMAL, "Normal closing");
        } else {
            SKLog.d(TAG, "Socket not opened");
        }
    }

    public synchronized void sendData(@NonNull final byte[] data, final long sendId) {
        SKLog.logMethodWithTag(TAG, data, sendId);

        // Unlike close, which only logs, sending without a client throws.
        if (webSocket == null) {
            throw new IllegalStateException("Socket not opened");
        }

        webSocket.sendBinary(data);
        // Native is told it may drop the data for sendId as soon as sendBinary returns, without
        // waiting for any delivery confirmation.
        WebSocket.this.call_onReadyToRemoveData(WebSocket.this.getNativeHandle(), sendId);
    }

    public synchronized void sendText(@NonNull final String text) {
        SKLog.logMethodWithTag(TAG);

        if (webSocket == null) {
            throw new IllegalStateException("Socket not opened");
        }

        webSocket.sendText(text);
    }

    @Override
    protected void destroyHandle(long nativeHandle) {
        // Forwards the holder's teardown of the handle to native through call_onDestroy.
        call_onDestroy(nativeHandle);
    }

    private native void call_onDestroy(long nativeHandle);

    private native void call_onFailure(long nativeHandle, @NonNull String reason);

    private native void call_onByteMessageReceived(long nativeHandle, @NonNull byte[] bytes);

    private native void call_onTextMessageReceived(long nativeHandle, @NonNull String text);

    private native void call_onConnectionOpened(long nativeHandle);

    private native void call_onConnectionClosed(long nativeHandle);

    private native void call_onReadyToRemoveData(long nativeHandle, long sendId);
}

/*
 * The speech service stand-in. The library's online speech service can't be had; this plain
 * WebSocket server on 127.0.0.1 (an ephemeral port) takes its place, started by the engine
 * stand-in at init. It can't understand speech: it hears and speaks the tone alphabet
 * (ToneAlphabet).
 *
 * Protocol: one connection per request. Text messages are JSON objects with a "type"; binary
 * messages are 16 kHz 16-bit little-endian mono PCM. The first message's type picks the request's
 * handler (HANDLERS; add a type with addRequestType); every later message goes to that handler.
 * Errors are {"type":"error","code":<ru.yandex.speechkit.Error code>,"message":...}.
 *
 * "recognize": {"type":"recognize", ...options, "platform":{...}} starts it (the options are
 * carried, not used); each binary chunk is answered with
 * {"type":"partial","requestId","final":false,"hypotheses":[{"text","confidence"}...]}, the
 * reading so far (possibly empty); {"type":"end"} is answered with the same shape with
 * "type":"result" and "final":true, or with error ERROR_NO_SPEECH_DETECTED when no symbol was
 * heard.
 */
package ru.yandex.speechkit.internal;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.yandex.speechkit.Error;

public final class SpeechService {
    /** One request, on its own connection. */
    public static final class Request {
        private final WebSocket connection;
        public final String id = UUID.randomUUID().toString();

        Request(WebSocket connection) {
            this.connection = connection;
        }

        public void send(JSONObject message) {
            if (connection.isOpen()) {
                connection.send(message.toString());
            }
        }

        public void send(byte[] pcm) {
            if (connection.isOpen()) {
                connection.send(pcm);
            }
        }

        public void sendError(int code, String message) {
            try {
                send(new JSONObject().put("type", "error").put("requestId", id).put("code", code)
                        .put("message", message));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        public void close() {
            connection.close();
        }
    }

    /** Serves one request type. Messages of one request come in order, on one thread. */
    public interface RequestHandler {
        void onText(Request request, JSONObject message) throws JSONException;

        void onBinary(Request request, byte[] data);
    }

    public interface HandlerFactory {
        RequestHandler create();
    }

    private static final Map<String, HandlerFactory> HANDLERS = new ConcurrentHashMap<>();

    static {
        addRequestType("recognize", new HandlerFactory() {
            @Override
            public RequestHandler create() {
                return new RecognitionHandler();
            }
        });
    }

    public static void addRequestType(String type, HandlerFactory factory) {
        HANDLERS.put(type, factory);
    }

    private static String url;

    private SpeechService() {
    }

    /** Starts the service once; returns its URL. */
    public static synchronized String start() {
        if (url != null) {
            return url;
        }
        final CountDownLatch started = new CountDownLatch(1);
        final Server server = new Server(started);
        server.setDaemon(true);
        server.start();
        try {
            if (!started.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("The speech service stand-in did not start");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        url = "ws://127.0.0.1:" + server.getPort() + "/";
        return url;
    }

    private static final class Slot {
        final Request request;
        RequestHandler handler;

        Slot(Request request) {
            this.request = request;
        }
    }

    private static final class Server extends WebSocketServer {
        private final CountDownLatch started;

        Server(CountDownLatch started) {
            super(new InetSocketAddress("127.0.0.1", 0));
            this.started = started;
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket connection, ClientHandshake handshake) {
            connection.setAttachment(new Slot(new Request(connection)));
        }

        @Override
        public void onMessage(WebSocket connection, String text) {
            final Slot slot = connection.getAttachment();
            try {
                final JSONObject message = new JSONObject(text);
                if (slot.handler == null) {
                    final HandlerFactory factory = HANDLERS.get(message.optString("type"));
                    if (factory == null) {
                        slot.request.sendError(Error.ERROR_SERVER, "Unknown request type: " + message.optString("type"));
                        slot.request.close();
                        return;
                    }
                    slot.handler = factory.create();
                }
                slot.handler.onText(slot.request, message);
            } catch (JSONException e) {
                slot.request.sendError(Error.ERROR_SERVER, "Bad message: " + e.getMessage());
            }
        }

        @Override
        public void onMessage(WebSocket connection, ByteBuffer data) {
            final Slot slot = connection.getAttachment();
            if (slot.handler == null) {
                slot.request.sendError(Error.ERROR_SERVER, "Audio before the request");
                return;
            }
            final byte[] pcm = new byte[data.remaining()];
            data.get(pcm);
            slot.handler.onBinary(slot.request, pcm);
        }

        @Override
        public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket connection, Exception e) {
            SKLog.e("Speech service stand-in: " + e);
        }
    }

    /** The hypotheses as the service sends them. */
    public static JSONArray toJson(List<ToneAlphabet.Hypothesis> hypotheses) throws JSONException {
        final JSONArray array = new JSONArray();
        for (ToneAlphabet.Hypothesis h : hypotheses) {
            array.put(new JSONObject().put("text", h.text).put("confidence", (double) h.confidence));
        }
        return array;
    }

    /** "recognize": decodes the streamed PCM with the tone alphabet. */
    static final class RecognitionHandler implements RequestHandler {
        private final ToneAlphabet.Decoder decoder = new ToneAlphabet.Decoder();

        @Override
        public void onText(Request request, JSONObject message) throws JSONException {
            if ("end".equals(message.optString("type"))) {
                final List<ToneAlphabet.Hypothesis> hypotheses = decoder.hypotheses();
                if (hypotheses.isEmpty()) {
                    request.sendError(Error.ERROR_NO_SPEECH_DETECTED, "No speech detected");
                } else {
                    request.send(reading(request, "result", true, hypotheses));
                }
            }
        }

        @Override
        public void onBinary(Request request, byte[] data) {
            decoder.feed(data);
            try {
                request.send(reading(request, "partial", false, decoder.hypotheses()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        private static JSONObject reading(Request request, String type, boolean last,
                                          List<ToneAlphabet.Hypothesis> hypotheses) throws JSONException {
            return new JSONObject().put("type", type).put("requestId", request.id).put("final", last)
                    .put("hypotheses", toJson(hypotheses));
        }
    }
}

/*
 * The speech service stand-in. The library's online speech service can't be had; this plain
 * WebSocket server on 127.0.0.1 (an ephemeral port, served by Netty) takes its place, started by
 * the engine stand-in at init. It can't understand speech: it hears and speaks the tone alphabet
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketCloseStatus;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.util.concurrent.DefaultThreadFactory;

import ru.yandex.speechkit.Error;

public final class SpeechService {
    /** One request, on its own connection. */
    public static final class Request {
        private final Channel connection;
        public final String id = UUID.randomUUID().toString();

        Request(Channel connection) {
            this.connection = connection;
        }

        public void send(JSONObject message) {
            if (connection.isActive()) {
                connection.writeAndFlush(new TextWebSocketFrame(message.toString()));
            }
        }

        public void send(byte[] pcm) {
            if (connection.isActive()) {
                connection.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(pcm)));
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
            connection.writeAndFlush(new CloseWebSocketFrame(WebSocketCloseStatus.NORMAL_CLOSURE))
                    .addListener(ChannelFutureListener.CLOSE);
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
        final Channel server = new ServerBootstrap()
                .group(new MultiThreadIoEventLoopGroup(1, new DefaultThreadFactory("speech-service", true),
                        NioIoHandler.newFactory()))
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        channel.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536),
                                new WebSocketServerProtocolHandler("/", null, false, Integer.MAX_VALUE),
                                new Connection());
                    }
                })
                .bind("127.0.0.1", 0).syncUninterruptibly().channel();
        url = "ws://127.0.0.1:" + ((InetSocketAddress) server.localAddress()).getPort() + "/";
        return url;
    }

    /** One connection: its request, and the handler that its first message picked. */
    private static final class Connection extends SimpleChannelInboundHandler<WebSocketFrame> {
        private Request request;
        private RequestHandler handler;

        @Override
        public void handlerAdded(ChannelHandlerContext context) {
            request = new Request(context.channel());
        }

        @Override
        protected void channelRead0(ChannelHandlerContext context, WebSocketFrame frame) {
            if (frame instanceof TextWebSocketFrame) {
                onText(((TextWebSocketFrame) frame).text());
            } else if (frame instanceof BinaryWebSocketFrame) {
                onBinary(ByteBufUtil.getBytes(frame.content()));
            }
        }

        private void onText(String text) {
            try {
                final JSONObject message = new JSONObject(text);
                if (handler == null) {
                    final HandlerFactory factory = HANDLERS.get(message.optString("type"));
                    if (factory == null) {
                        request.sendError(Error.ERROR_SERVER, "Unknown request type: " + message.optString("type"));
                        request.close();
                        return;
                    }
                    handler = factory.create();
                }
                handler.onText(request, message);
            } catch (JSONException e) {
                request.sendError(Error.ERROR_SERVER, "Bad message: " + e.getMessage());
            }
        }

        private void onBinary(byte[] pcm) {
            if (handler == null) {
                request.sendError(Error.ERROR_SERVER, "Audio before the request");
                return;
            }
            handler.onBinary(request, pcm);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext context, Throwable e) {
            SKLog.e("Speech service stand-in: " + e);
            context.close();
        }
    }

    /** The hypotheses as the service sends them. */
    public static JSONArray toJson(List<ToneAlphabet.Hypothesis> hypotheses) throws JSONException {
        final JSONArray array = new JSONArray();
        for (ToneAlphabet.Hypothesis h : hypotheses) {
            array.put(new JSONObject().put("text", h.text).put("confidence", h.confidence));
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

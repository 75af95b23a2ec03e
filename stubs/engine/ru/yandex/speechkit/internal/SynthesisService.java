/*
 * Part of the speech service stand-in (see SpeechService): stands in for the online speech
 * synthesis service. It speaks the tone alphabet (ToneAlphabet), whatever the language, voice,
 * emotion, quality and sound format asked for: those travel in the request and are ignored, and
 * audio always comes back as 16 kHz 16-bit little-endian mono PCM.
 *
 * "synthesize": {"type":"synthesize","text","speed","volume",...} is answered with
 * {"type":"audio","requestId","sampleRate":16000,"channels":1,"sampleSize":2}, the PCM of the
 * text at that speed and volume in binary chunks of 100 ms, then {"type":"done","requestId"}.
 * Text with nothing in it gives error ERROR_NO_TEXT_TO_SYNTHESIZE.
 */
package ru.yandex.speechkit.internal;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

import ru.yandex.speechkit.Error;

public final class SynthesisService {
    public static final String TYPE = "synthesize";
    static final int CHUNK_BYTES = ToneAlphabet.SAMPLE_RATE / 10 * 2;

    static {
        SpeechService.addRequestType(TYPE, new SpeechService.HandlerFactory() {
            @Override
            public SpeechService.RequestHandler create() {
                return new Handler();
            }
        });
    }

    private SynthesisService() {
    }

    /** Makes sure the request type is served (its static initializer has run). */
    public static void register() {
    }

    private static final class Handler implements SpeechService.RequestHandler {
        @Override
        public void onText(SpeechService.Request request, JSONObject message) throws JSONException {
            if (!TYPE.equals(message.optString("type"))) {
                return;
            }
            final String text = message.optString("text", "");
            if (text.trim().isEmpty()) {
                request.sendError(Error.ERROR_NO_TEXT_TO_SYNTHESIZE, "No text to synthesize");
                return;
            }
            final float speed = (float) message.optDouble("speed", 1);
            final float volume = (float) message.optDouble("volume", 1);
            if (!(speed > 0)) {
                request.sendError(Error.ERROR_SERVER, "Bad speed: " + speed);
                return;
            }
            final byte[] pcm = ToneAlphabet.synthesize(text, speed, volume);
            request.send(new JSONObject().put("type", "audio").put("requestId", request.id)
                    .put("sampleRate", ToneAlphabet.SAMPLE_RATE).put("channels", 1).put("sampleSize", 2));
            for (int offset = 0; offset < pcm.length; offset += CHUNK_BYTES) {
                request.send(Arrays.copyOfRange(pcm, offset, Math.min(pcm.length, offset + CHUNK_BYTES)));
            }
            request.send(new JSONObject().put("type", "done").put("requestId", request.id));
        }

        @Override
        public void onBinary(SpeechService.Request request, byte[] data) {
            request.sendError(Error.ERROR_SERVER, "Synthesis takes no audio");
        }
    }
}

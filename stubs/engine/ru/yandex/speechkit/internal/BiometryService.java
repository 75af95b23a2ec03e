/*
 * Part of the speech service stand-in (see SpeechService): stands in for the online voice biometry
 * service. It keeps voiceprints per group, in memory: a voiceprint is the mean dominant frequency
 * of the voiced frames (ToneAlphabet.Decoder.meanDominantFrequency), and identification picks the
 * registered speaker of the group whose voiceprint is nearest.
 *
 * "register": {"type":"register","speaker","group",...}, then the speaker's PCM in binary
 * messages, then {"type":"end"} → {"type":"registered","requestId","speaker"} (registering again
 * replaces the speaker's voiceprint). "identify": {"type":"identify","group",...}, PCM, then
 * {"type":"end"} → {"type":"identified","requestId","speaker"}. No voice heard, or identification
 * in a group with no speaker registered, gives error ERROR_BIOMETRY. The session and sample rate
 * the requests carry are ignored (audio is taken as 16 kHz).
 */
package ru.yandex.speechkit.internal;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import ru.yandex.speechkit.Error;

public final class BiometryService {
    public static final String REGISTER = "register";
    public static final String IDENTIFY = "identify";

    /** Group uuid → speaker id → voiceprint. */
    private static final Map<String, Map<String, Double>> GROUPS = new HashMap<>();

    static {
        SpeechService.addRequestType(REGISTER, new SpeechService.HandlerFactory() {
            @Override
            public SpeechService.RequestHandler create() {
                return new Handler();
            }
        });
        SpeechService.addRequestType(IDENTIFY, new SpeechService.HandlerFactory() {
            @Override
            public SpeechService.RequestHandler create() {
                return new Handler();
            }
        });
    }

    private BiometryService() {
    }

    /** Makes sure the request types are served (the static initializer has run). */
    public static void register() {
    }

    private static final class Handler implements SpeechService.RequestHandler {
        private final ToneAlphabet.Decoder decoder = new ToneAlphabet.Decoder();
        private JSONObject start;

        @Override
        public void onText(SpeechService.Request request, JSONObject message) throws JSONException {
            final String type = message.optString("type");
            if (start == null) {
                start = message;
                return;
            }
            if (!"end".equals(type)) {
                return;
            }
            final double voiceprint = decoder.meanDominantFrequency();
            if (voiceprint == 0) {
                request.sendError(Error.ERROR_BIOMETRY, "No voice heard");
                return;
            }
            final String group = start.optString("group");
            if (REGISTER.equals(start.optString("type"))) {
                final String speaker = start.optString("speaker");
                synchronized (GROUPS) {
                    Map<String, Double> speakers = GROUPS.get(group);
                    if (speakers == null) {
                        speakers = new HashMap<>();
                        GROUPS.put(group, speakers);
                    }
                    speakers.put(speaker, voiceprint);
                }
                request.send(new JSONObject().put("type", "registered").put("requestId", request.id)
                        .put("speaker", speaker));
                return;
            }
            String nearest = null;
            double distance = Double.MAX_VALUE;
            synchronized (GROUPS) {
                final Map<String, Double> speakers = GROUPS.get(group);
                if (speakers != null) {
                    for (Map.Entry<String, Double> speaker : speakers.entrySet()) {
                        final double d = Math.abs(speaker.getValue() - voiceprint);
                        if (d < distance) {
                            distance = d;
                            nearest = speaker.getKey();
                        }
                    }
                }
            }
            if (nearest == null) {
                request.sendError(Error.ERROR_BIOMETRY, "No speaker registered in group " + group);
            } else {
                request.send(new JSONObject().put("type", "identified").put("requestId", request.id)
                        .put("speaker", nearest));
            }
        }

        @Override
        public void onBinary(SpeechService.Request request, byte[] data) {
            decoder.feed(data);
        }
    }
}

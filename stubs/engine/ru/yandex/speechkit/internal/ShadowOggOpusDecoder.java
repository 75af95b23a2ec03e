/*
 * Part of the engine stand-in (see Engine): stands in for the native Ogg Opus decoder behind
 * OggOpusDecoder. It reads Ogg pages (checking capture pattern and CRC), joins the laced segments
 * into packets, takes OpusHead (channels, pre-skip) and skips OpusTags, decodes the audio packets
 * with concentus at 16 kHz, mixes them to mono and trims pre-skip and the end by the last granule
 * position. The result is 16-bit little-endian PCM; anything that is not Ogg Opus gives null.
 */
package ru.yandex.speechkit.internal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.github.jaredmdobson.concentus.OpusDecoder;
import ru.yandex.speechkit.SoundBuffer;
import ru.yandex.speechkit.SoundFormat;
import ru.yandex.speechkit.SoundInfo;

/**
 * native_Decode reads the whole buffer whatever its position, and any exception while decoding
 * gives null. decode walks the pages in order. A lace of 255 carries a packet on into the next
 * segment or page. Only the last granule position that is not -1 is kept. Samples are averaged
 * across channels, not clipped.
 */
@Implements(OggOpusDecoder.class)
public class ShadowOggOpusDecoder {
    private static final int RATE = 16000;
    private static final int[] CRC = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int r = i << 24;
            for (int k = 0; k < 8; k++) {
                r = (r & 0x80000000) != 0 ? (r << 1) ^ 0x04c11db7 : r << 1;
            }
            CRC[i] = r;
        }
    }

    @Implementation
    protected static SoundBuffer native_Decode(ByteBuffer data) {
        // The caller leaves the position after its put: read the whole buffer.
        final ByteBuffer all = data.duplicate();
        all.clear();
        final byte[] bytes = new byte[all.remaining()];
        all.get(bytes);
        try {
            return decode(bytes);
        } catch (Exception e) {
            return null;
        }
    }

    private static SoundBuffer decode(byte[] in) throws Exception {
        final ByteBuffer b = ByteBuffer.wrap(in).order(ByteOrder.LITTLE_ENDIAN);
        final List<byte[]> packets = new ArrayList<>();
        final ByteArrayOutputStream packet = new ByteArrayOutputStream();
        long granule = -1;
        int pos = 0;
        while (pos < in.length) {
            if (pos + 27 > in.length || b.getInt(pos) != 0x5367674f || in[pos + 4] != 0) {
                return null;
            }
            final int segments = in[pos + 26] & 0xff;
            int body = pos + 27 + segments;
            int end = body;
            for (int i = 0; i < segments && pos + 27 + i < in.length; i++) {
                end += in[pos + 27 + i] & 0xff;
            }
            if (end > in.length || crc(in, pos, end) != b.getInt(pos + 22)) {
                return null;
            }
            granule = b.getLong(pos + 6) != -1 ? b.getLong(pos + 6) : granule;
            for (int i = 0; i < segments; i++) {
                final int lace = in[pos + 27 + i] & 0xff;
                packet.write(in, body, lace);
                body += lace;
                if (lace < 255) {
                    packets.add(packet.toByteArray());
                    packet.reset();
                }
            }
            pos = end;
        }
        if (packets.size() < 2 || !head(packets.get(0), "OpusHead") || !head(packets.get(1), "OpusTags")) {
            return null;
        }
        final ByteBuffer opusHead = ByteBuffer.wrap(packets.get(0)).order(ByteOrder.LITTLE_ENDIAN);
        final int channels = opusHead.get(9) & 0xff;
        final int preSkip = (opusHead.getShort(10) & 0xffff) * RATE / 48000;
        if (channels < 1 || channels > 2) {
            return null;
        }
        final OpusDecoder decoder = new OpusDecoder(RATE, channels);
        final short[] frame = new short[RATE * 120 / 1000 * channels];
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        long samples = 0;
        for (byte[] p : packets.subList(2, packets.size())) {
            final int n = decoder.decode(p, 0, p.length, frame, 0, frame.length / channels, false);
            for (int i = 0; i < n; i++, samples++) {
                int s = 0;
                for (int c = 0; c < channels; c++) {
                    s += frame[i * channels + c];
                }
                s /= channels;
                if (samples >= preSkip) {
                    pcm.write(s & 0xff);
                    pcm.write((s >> 8) & 0xff);
                }
            }
        }
        // Granule positions count 48 kHz samples. For example, granule 48000 with a pre-skip of
        // 312 gives 48000*16000/48000 = 16000 samples, less 312*16000/48000 = 104, so
        // 2*(16000-104) = 31792 bytes are kept.
        final long length = granule < 0 ? Long.MAX_VALUE : 2 * (granule * RATE / 48000 - preSkip);
        final byte[] out = pcm.toByteArray();
        final byte[] trimmed = length < out.length ? Arrays.copyOf(out, (int) Math.max(0, length)) : out;
        return trimmed.length == 0 ? null : new SoundBuffer(trimmed, new SoundInfo(SoundFormat.PCM, 1, RATE, 2));
    }

    private static boolean head(byte[] packet, String magic) {
        return packet.length >= 8 && new String(packet, 0, 8, StandardCharsets.US_ASCII).equals(magic)
                && (!magic.equals("OpusHead") || packet.length >= 19);
    }

    private static int crc(byte[] in, int from, int to) {
        int r = 0;
        for (int i = from; i < to; i++) {
            final int v = i >= from + 22 && i < from + 26 ? 0 : in[i] & 0xff;
            r = (r << 8) ^ CRC[((r >>> 24) ^ v) & 0xff];
        }
        return r;
    }
}

/*
 * Reads and writes the canonical 44-byte header of little-endian PCM WAV files. parseWavHeader
 * walks the RIFF chunks of a stream, takes the format from the "fmt " chunk and stops at the
 * "data" chunk. writeSoundBufferToWavFile builds a header from a SoundInfo and writes it, followed
 * by the buffered bytes. readTag and readInt decode the four-byte chunk ids and little-endian
 * sizes that parsing walks through.
 */
package ru.yandex.speechkit.internal;

import android.support.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.yandex.speechkit.SoundFormat;
import ru.yandex.speechkit.SoundInfo;

/**
 * Reads and writes the RIFF header of PCM WAV files.
 */
public final class WavFileHelper {
    private static final int PCM_FORMAT = 1;
    /**
     * RIFF id, size and WAVE take 12 bytes, the fmt chunk with its 16-byte body takes 24, and the
     * data id and size take 8: 12 + 24 + 8 = 44.
     */
    private static final int HEADER_SIZE = 44;

    /**
     * The sound description and the data size of a WAV file.
     */
    public static final class WavFileInfo {
        @NonNull
        private final SoundInfo info;
        private final int dataSize;

        WavFileInfo(@NonNull SoundInfo info, int dataSize) {
            this.info = info;
            this.dataSize = dataSize;
        }

        @NonNull
        public SoundInfo getInfo() {
            return info;
        }

        public int getDataSize() {
            return dataSize;
        }
    }

    private WavFileHelper() {
    }

    /**
     * Reads the header up to the start of the sample data, where the stream is left.
     *
     * @throws IOException when the stream is not a PCM WAV file
     */
    @NonNull
    public static WavFileInfo parseWavHeader(@NonNull InputStream stream) throws IOException {
        final DataInputStream in = new DataInputStream(stream);
        if (!"RIFF".equals(readTag(in))) {
            throw new IOException("No RIFF header");
        }
        // The RIFF size is read past but not checked against anything.
        readInt(in);
        if (!"WAVE".equals(readTag(in))) {
            throw new IOException("Not a WAVE file");
        }
        SoundInfo info = null;
        while (true) {
            final String tag = readTag(in);
            final int size = readInt(in);
            if ("fmt ".equals(tag)) {
                // The whole fmt body is read, so extension bytes beyond the first 16 are consumed
                // and the next tag lines up.
                final byte[] fmt = new byte[size];
                in.readFully(fmt);
                final ByteBuffer b = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN);
                // The size test comes first, so a body under 16 bytes is rejected before any
                // getShort or getInt could read past its end.
                if (size < 16 || b.getShort(0) != PCM_FORMAT) {
                    throw new IOException("Not a PCM WAV file");
                }
                // Offsets follow the fmt layout: channel count at 2, sample rate at 4, and bits
                // per sample at 14. Bits are divided by 8 to get bytes, so 16 bits gives a sample
                // size of 2.
                info = new SoundInfo(SoundFormat.PCM, b.getShort(2), b.getInt(4), b.getShort(14) / 8);
            } else if ("data".equals(tag)) {
                // Chunks are read in stream order, so a fmt chunk placed after data would never be
                // seen; data must come second.
                if (info == null) {
                    throw new IOException("No fmt chunk before the data");
                }
                return new WavFileInfo(info, size);
            } else if (in.skipBytes(size) != size) {
                throw new IOException("Truncated chunk " + tag);
            }
        }
    }

    /**
     * Writes the buffered PCM data, headed by a WAV header for info, to file. Failures are logged.
     */
    public static void writeSoundBufferToWavFile(@NonNull SoundInfo info, @NonNull File file,
                                                 @NonNull ByteArrayOutputStream data) {
        // Bytes per second: for example, 16000 Hz mono with 2-byte samples gives 16000 * 1 * 2 =
        // 32000.
        final int byteRate = info.getSampleRate() * info.getChannelCount() * info.getSampleSize();
        final ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own first 8 bytes: the 36 remaining header
        // bytes plus the data, e.g. 36 + 32000 for one second of the sound above.
        header.put("RIFF".getBytes()).putInt(HEADER_SIZE - 8 + data.size()).put("WAVE".getBytes());
        // Block align is channels times sample size, and bits per sample is sample size times 8,
        // the reverse of what parseWavHeader reads at offsets 12 and 14.
        header.put("fmt ".getBytes()).putInt(16).putShort((short) PCM_FORMAT)
                .putShort((short) info.getChannelCount()).putInt(info.getSampleRate()).putInt(byteRate)
                .putShort((short) (info.getChannelCount() * info.getSampleSize()))
                .putShort((short) (info.getSampleSize() * 8));
        header.put("data".getBytes()).putInt(data.size());
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            data.writeTo(out);
        } catch (IOException e) {
            SKLog.e("Failed to write " + file + ": " + e.getMessage());
        }
    }

    @NonNull
    private static String readTag(@NonNull DataInputStream in) throws IOException {
        final byte[] tag = new byte[4];
        in.readFully(tag);
        // Decoding as US-ASCII makes the tag comparisons independent of the platform's default
        // charset.
        return new String(tag, "US-ASCII");
    }

    private static int readInt(@NonNull DataInputStream in) throws IOException {
        // DataInputStream reads big-endian, but WAV stores little-endian, so the bytes are
        // reversed. For example, the bytes 10 00 00 00 give 16.
        return Integer.reverseBytes(in.readInt());
    }
}

/*
 * Part of the engine stand-in (see Engine): the native audio graph. A native source is what a
 * source handle names in the registry: the source behind an AudioSourceJniAdapter, or a muting or
 * echo-cancelling source over another native source. Native listeners (recognizers, the
 * native-to-Java adapters) subscribe to it and receive 16-bit little-endian PCM.
 */
package ru.yandex.speechkit.internal;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public final class NativeAudio {
    private NativeAudio() {
    }

    // Entry points for the processing sources' shadows, which live in another package.

    public static long createMuting(long original) {
        final Source source = Engine.get(original);
        return source == null ? 0 : Engine.register(new MutingSource(source));
    }

    public static long createEchoCancelling(long original) {
        final Source source = Engine.get(original);
        return source == null ? 0 : Engine.register(new EchoCancellingSource(source));
    }

    public static void mute(long handle, boolean muted) {
        final Object source = Engine.get(handle);
        if (source instanceof MutingSource) {
            ((MutingSource) source).muted = muted;
        }
    }

    public static void appendReference(long handle, int sampleRate, byte[] pcm) {
        final Object source = Engine.get(handle);
        if (source instanceof EchoCancellingSource) {
            ((EchoCancellingSource) source).append(sampleRate, pcm);
        }
    }

    public static void finishEchoCancelling(long handle) {
        final Object source = Engine.get(handle);
        if (source instanceof EchoCancellingSource) {
            ((EchoCancellingSource) source).finish();
        }
    }

    public static void subscribe(long sourceHandle, long listenerHandle) {
        final Source source = Engine.get(sourceHandle);
        final Listener listener = Engine.get(listenerHandle);
        if (source != null && listener != null) {
            source.subscribe(listener);
        }
    }

    public static void unsubscribe(long sourceHandle, long listenerHandle) {
        final Source source = Engine.get(sourceHandle);
        final Listener listener = Engine.get(listenerHandle);
        if (source != null && listener != null) {
            source.unsubscribe(listener);
        }
    }

    public static void destroyProcessing(long handle) {
        final Object source = Engine.get(handle);
        if (source instanceof ProcessingSource) {
            ((ProcessingSource) source).original.unsubscribe((ProcessingSource) source);
        }
        Engine.release(handle);
    }

    /** A native subscriber of a native source. */
    public interface Listener {
        void onStarted();

        void onStopped();

        void onError(int code, String message);

        void onData(byte[] pcm);
    }

    /** A native source: fans each event out to its subscribers. */
    public abstract static class Source implements Listener {
        private final List<Listener> listeners = new ArrayList<>();

        public abstract int sampleRate();

        /** Called when the first subscriber comes and after the last one has gone. */
        protected abstract void activate(boolean active);

        public void subscribe(@NonNull Listener listener) {
            final boolean first;
            synchronized (this) {
                if (listeners.contains(listener)) {
                    return;
                }
                listeners.add(listener);
                first = listeners.size() == 1;
            }
            if (first) {
                activate(true);
            }
        }

        public void unsubscribe(@NonNull Listener listener) {
            final boolean last;
            synchronized (this) {
                last = listeners.remove(listener) && listeners.isEmpty();
            }
            if (last) {
                activate(false);
            }
        }

        private synchronized List<Listener> snapshot() {
            return new ArrayList<>(listeners);
        }

        @Override
        public void onStarted() {
            for (Listener l : snapshot()) {
                l.onStarted();
            }
        }

        @Override
        public void onStopped() {
            for (Listener l : snapshot()) {
                l.onStopped();
            }
        }

        @Override
        public void onError(int code, String message) {
            for (Listener l : snapshot()) {
                l.onError(code, message);
            }
        }

        @Override
        public void onData(byte[] pcm) {
            final byte[] processed = process(pcm);
            for (Listener l : snapshot()) {
                l.onData(processed);
            }
        }

        protected byte[] process(byte[] pcm) {
            return pcm;
        }
    }

    /**
     * The native side of an AudioSourceJniAdapter: its first subscriber subscribes a
     * JavaToNativeAudioSourceListenerAdapter (whose handle names this source) to the Java source.
     */
    static final class AdapterSource extends Source {
        private final AudioSourceJniAdapter adapter;
        private final int sampleRate;
        private JavaToNativeAudioSourceListenerAdapter javaListener;

        AdapterSource(AudioSourceJniAdapter adapter, int sampleRate) {
            this.adapter = adapter;
            this.sampleRate = sampleRate;
        }

        @Override
        public int sampleRate() {
            return sampleRate;
        }

        @Override
        protected synchronized void activate(boolean active) {
            if (active && javaListener == null) {
                javaListener = new JavaToNativeAudioSourceListenerAdapter(Engine.register(this));
                adapter.subscribe(javaListener);
            } else if (!active && javaListener != null) {
                adapter.unsubscribe(javaListener);
                javaListener.destroy();
                javaListener = null;
            }
        }
    }

    /** A source over another native source that takes part in its life. */
    abstract static class ProcessingSource extends Source {
        final Source original;

        ProcessingSource(Source original) {
            this.original = original;
        }

        @Override
        public int sampleRate() {
            return original.sampleRate();
        }

        @Override
        protected void activate(boolean active) {
            if (active) {
                original.subscribe(this);
            } else {
                original.unsubscribe(this);
            }
        }
    }

    /** Passes zeros while muted. */
    static final class MutingSource extends ProcessingSource {
        volatile boolean muted;

        MutingSource(Source original) {
            super(original);
        }

        @Override
        protected byte[] process(byte[] pcm) {
            return muted ? new byte[pcm.length] : pcm;
        }
    }

    /**
     * Subtracts the appended reference samples from the incoming ones, sample by sample from the
     * moment they were appended, until they run out or cancelling is finished.
     */
    static final class EchoCancellingSource extends ProcessingSource {
        private short[] reference = new short[0];
        private int position;

        EchoCancellingSource(Source original) {
            super(original);
        }

        synchronized void append(int sampleRate, byte[] pcm) {
            if (sampleRate != sampleRate()) {
                SKLog.e("Echo reference at " + sampleRate + " Hz is dropped: the source runs at " + sampleRate());
                return;
            }
            final int left = reference.length - position;
            final short[] joined = new short[left + pcm.length / 2];
            System.arraycopy(reference, position, joined, 0, left);
            for (int i = 0; i < pcm.length / 2; i++) {
                joined[left + i] = sample(pcm, 2 * i);
            }
            reference = joined;
            position = 0;
        }

        synchronized void finish() {
            reference = new short[0];
            position = 0;
        }

        @Override
        protected synchronized byte[] process(byte[] pcm) {
            if (position >= reference.length) {
                return pcm;
            }
            final byte[] out = pcm.clone();
            for (int i = 0; i + 1 < out.length && position < reference.length; i += 2) {
                final int s = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample(out, i) - reference[position++]));
                out[i] = (byte) s;
                out[i + 1] = (byte) (s >> 8);
            }
            return out;
        }

        private static short sample(byte[] pcm, int offset) {
            return (short) ((pcm[offset] & 0xff) | (pcm[offset + 1] << 8));
        }
    }

    /** The native side of a NativeToJavaAudioSourceListenerAdapter: hands events on to Java. */
    static final class JavaListener implements Listener {
        private final NativeToJavaAudioSourceListenerAdapter adapter;

        JavaListener(NativeToJavaAudioSourceListenerAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onStarted() {
            adapter.onAudioSourceStarted();
        }

        @Override
        public void onStopped() {
            adapter.onAudioSourceStopped();
        }

        @Override
        public void onError(int code, String message) {
            adapter.onAudioSourceError(new ru.yandex.speechkit.Error(code, message));
        }

        @Override
        public void onData(byte[] pcm) {
            adapter.onAudioSourceData(pcm);
        }
    }
}

/*
 * Part of the speech service stand-in (see ru.yandex.speechkit.internal.Engine). The stand-in can't
 * understand speech: it hears and speaks a tone alphabet instead, 16 kHz 16-bit mono PCM. Symbol i
 * of "a-z0-9" is a sine of 400 + 50 i Hz; a symbol sounds for 80 ms followed by 20 ms of silence, a
 * space is 120 ms of silence. The decoder works on 20 ms frames: a frame is voiced above 1 % of
 * full scale, its symbol is the strongest of the 36 Goertzel powers, a run of two or more frames of
 * one symbol gives that symbol once, and four or more quiet frames between symbols give a space.
 */
package ru.yandex.speechkit.internal;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class ToneAlphabet {
    public static final int SAMPLE_RATE = 16000;
    public static final String SYMBOLS = "abcdefghijklmnopqrstuvwxyz0123456789";
    static final int FRAME = SAMPLE_RATE / 50;
    private static final double FULL_SCALE = 32768.0;
    private static final double VOICED_RMS = 0.01 * FULL_SCALE;
    private static final int SPACE_FRAMES = 4;
    private static final double AMPLITUDE = 0.5 * FULL_SCALE;

    private ToneAlphabet() {
    }

    public static double frequency(int symbol) {
        return 400 + 50 * symbol;
    }

    /**
     * Speaks text (lower-cased; characters outside the alphabet and spaces are silence) as 16-bit
     * little-endian PCM. Durations are divided by speed, the amplitude multiplied by volume.
     */
    public static byte[] synthesize(String text, float speed, float volume) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final int tone = Math.round(0.080f * SAMPLE_RATE / speed);
        final int gap = Math.round(0.020f * SAMPLE_RATE / speed);
        final int space = Math.round(0.120f * SAMPLE_RATE / speed);
        for (char c : text.toLowerCase().toCharArray()) {
            final int symbol = SYMBOLS.indexOf(c);
            if (symbol < 0) {
                writeSilence(out, space);
                continue;
            }
            final double step = 2 * Math.PI * frequency(symbol) / SAMPLE_RATE;
            for (int i = 0; i < tone; i++) {
                writeSample(out, (int) Math.round(AMPLITUDE * volume * Math.sin(step * i)));
            }
            writeSilence(out, gap);
        }
        return out.toByteArray();
    }

    private static void writeSilence(ByteArrayOutputStream out, int samples) {
        for (int i = 0; i < samples; i++) {
            writeSample(out, 0);
        }
    }

    private static void writeSample(ByteArrayOutputStream out, int sample) {
        final int clipped = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
        out.write(clipped & 0xff);
        out.write((clipped >> 8) & 0xff);
    }

    /**
     * Root mean square of 16-bit little-endian PCM, from 0 to 1 of full scale.
     */
    public static double rms(byte[] pcm, int offset, int length) {
        final int samples = length / 2;
        if (samples == 0) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < samples; i++) {
            final double s = (short) ((pcm[offset + 2 * i] & 0xff) | (pcm[offset + 2 * i + 1] << 8));
            sum += s * s;
        }
        return Math.sqrt(sum / samples) / FULL_SCALE;
    }

    /**
     * One decoded reading of what was heard, with its confidence from 0 to 1.
     */
    public static final class Hypothesis {
        public final String text;
        public final float confidence;

        Hypothesis(String text, float confidence) {
            this.text = text;
            this.confidence = confidence;
        }
    }

    private static final class Symbol {
        final char value;
        final double confidence;
        final char runnerUp;
        final double runnerUpRatio;

        Symbol(char value, double confidence, char runnerUp, double runnerUpRatio) {
            this.value = value;
            this.confidence = confidence;
            this.runnerUp = runnerUp;
            this.runnerUpRatio = runnerUpRatio;
        }
    }

    /**
     * Streaming decoder: feed it PCM as it comes, read what it has heard so far at any time.
     */
    public static final class Decoder {
        private final double[] frame = new double[FRAME];
        private int filled;
        private final List<Symbol> symbols = new ArrayList<>();
        private final List<Integer> spacesBefore = new ArrayList<>();
        private int runSymbol = -1;
        private int runFrames;
        private double[] runPowers = new double[SYMBOLS.length()];
        private double runConfidence;
        private int quietFrames;
        private boolean pendingSpace;
        private double dominantFrequencySum;
        private int voicedFrames;

        public void feed(byte[] pcm, int offset, int length) {
            for (int i = 0; i + 1 < length; i += 2) {
                frame[filled++] = (short) ((pcm[offset + i] & 0xff) | (pcm[offset + i + 1] << 8));
                if (filled == FRAME) {
                    onFrame();
                    filled = 0;
                }
            }
        }

        public void feed(byte[] pcm) {
            feed(pcm, 0, pcm.length);
        }

        private void onFrame() {
            double energy = 0;
            for (double s : frame) {
                energy += s * s;
            }
            if (Math.sqrt(energy / FRAME) <= VOICED_RMS) {
                endRun();
                quietFrames++;
                if (quietFrames >= SPACE_FRAMES && !symbols.isEmpty()) {
                    pendingSpace = true;
                }
                return;
            }
            quietFrames = 0;
            final double[] powers = new double[SYMBOLS.length()];
            int best = 0;
            double total = 0;
            for (int i = 0; i < powers.length; i++) {
                powers[i] = goertzel(frequency(i));
                total += powers[i];
                if (powers[i] > powers[best]) {
                    best = i;
                }
            }
            voicedFrames++;
            dominantFrequencySum += frequency(best);
            if (best != runSymbol) {
                endRun();
                runSymbol = best;
            }
            runFrames++;
            runConfidence += total > 0 ? powers[best] / total : 0;
            for (int i = 0; i < powers.length; i++) {
                runPowers[i] += powers[i];
            }
        }

        private double goertzel(double frequency) {
            final double coefficient = 2 * Math.cos(2 * Math.PI * frequency / SAMPLE_RATE);
            double s1 = 0;
            double s2 = 0;
            for (double x : frame) {
                final double s0 = x + coefficient * s1 - s2;
                s2 = s1;
                s1 = s0;
            }
            return s1 * s1 + s2 * s2 - coefficient * s1 * s2;
        }

        private Symbol runSymbol() {
            if (runFrames < 2) {
                return null;
            }
            int runnerUp = runSymbol == 0 ? 1 : 0;
            for (int i = 0; i < runPowers.length; i++) {
                if (i != runSymbol && runPowers[i] > runPowers[runnerUp]) {
                    runnerUp = i;
                }
            }
            final double best = runPowers[runSymbol];
            return new Symbol(SYMBOLS.charAt(runSymbol), runConfidence / runFrames,
                    SYMBOLS.charAt(runnerUp), best > 0 ? runPowers[runnerUp] / best : 0);
        }

        private void endRun() {
            final Symbol symbol = runSymbol();
            if (symbol != null) {
                spacesBefore.add(pendingSpace ? 1 : 0);
                symbols.add(symbol);
                pendingSpace = false;
            }
            runSymbol = -1;
            runFrames = 0;
            runConfidence = 0;
            runPowers = new double[SYMBOLS.length()];
        }

        /**
         * True once any symbol, finished or still sounding, has been heard.
         */
        public boolean heardSymbol() {
            return !symbols.isEmpty() || runFrames >= 2;
        }

        /**
         * The mean frequency of the strongest symbol over the voiced frames, the stand-in's
         * voiceprint; 0 when nothing was voiced.
         */
        public double meanDominantFrequency() {
            return voicedFrames == 0 ? 0 : dominantFrequencySum / voicedFrames;
        }

        /**
         * The best reading, and a second one where the least certain symbol's runner-up has half
         * its power or more. Empty when no symbol was heard.
         */
        public List<Hypothesis> hypotheses() {
            final List<Symbol> heard = new ArrayList<>(symbols);
            final List<Integer> spaces = new ArrayList<>(spacesBefore);
            final Symbol sounding = runSymbol();
            if (sounding != null) {
                heard.add(sounding);
                spaces.add(pendingSpace ? 1 : 0);
            }
            final List<Hypothesis> result = new ArrayList<>();
            if (heard.isEmpty()) {
                return result;
            }
            int leastCertain = 0;
            double confidence = 0;
            for (int i = 0; i < heard.size(); i++) {
                confidence += heard.get(i).confidence;
                if (heard.get(i).confidence < heard.get(leastCertain).confidence) {
                    leastCertain = i;
                }
            }
            confidence /= heard.size();
            result.add(new Hypothesis(text(heard, spaces, -1), (float) confidence));
            final Symbol weak = heard.get(leastCertain);
            if (weak.runnerUpRatio >= 0.5) {
                final double second = confidence - weak.confidence / heard.size() * (1 - weak.runnerUpRatio);
                result.add(new Hypothesis(text(heard, spaces, leastCertain), (float) second));
            }
            return result;
        }

        private static String text(List<Symbol> heard, List<Integer> spaces, int replaced) {
            final StringBuilder text = new StringBuilder();
            for (int i = 0; i < heard.size(); i++) {
                if (i > 0 && spaces.get(i) > 0) {
                    text.append(' ');
                }
                text.append(i == replaced ? heard.get(i).runnerUp : heard.get(i).value);
            }
            return text.toString();
        }
    }
}

package ru.yandex.speechkit;

import java.util.Arrays;

/**
 * Contains a hypothesis of speech recognition: its words, normalized text and confidence.
 */
@SuppressWarnings("PMD.DataClass")
public final class RecognitionHypothesis {

    /**
     * Array of recognized words.
     */
    private RecognitionWord[] words;
    /**
     * Normalized form of the text.
     */
    private String normalized;
    /**
     * The confidence of the hypothesis.
     */
    private
    float confidence;

    /**
     * The words array is stored as given, without copying.
     */
    public RecognitionHypothesis(RecognitionWord[] words, String normalized, float confidence) {
        this.words = words;
        this.normalized = normalized;
        this.confidence = confidence;
    }

    /**
     * Returns recognized words.
     *
     * @return recognized words.
     */
    public RecognitionWord[] getWords() {
        return words;
    }

    /**
     * Returns normalized recognized text.
     *
     * @return normalized recognized text.
     */
    public String getNormalized() {
        return normalized;
    }

    /**
     * Returns confidence that this hypothesis is correct.
     *
     * @return confidence of the hypothesis.
     */
    public float getConfidence() {
        return confidence;
    }

    /**
     * Starts with an empty words array, so addWords() appends instead of replacing.
     */
    private RecognitionHypothesis(String normalized, float confidence) {
        this.normalized = normalized;
        this.confidence = confidence;
        this.words = new RecognitionWord[0];
    }

    /**
     * Existing words come first. For example, 2 stored words plus 3 more give a new 5-element
     * array in that order. If words is null, the given array is adopted as is.
     */
    private void addWords(RecognitionWord[] moreWords) {
        if (this.words == null) {
            this.words = moreWords;
        } else {
            RecognitionWord[] allWords = new RecognitionWord[this.words.length + moreWords.length];
            System.arraycopy(this.words, 0, allWords, 0, this.words.length);
            System.arraycopy(moreWords, 0, allWords, this.words.length, moreWords.length);
            this.words = allWords;
        }
    }

    @Override
    public String toString() {
        // Arrays.toString prints each word, not the array identity.
        return "RecognitionHypothesis{" +
                "words=" + Arrays.toString(words) +
                ", normalized='" + normalized + '\'' +
                ", confidence=" + confidence +
                '}';
    }
}

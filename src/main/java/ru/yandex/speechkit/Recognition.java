package ru.yandex.speechkit;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Arrays;

/**
 * Contains a recognition result.
 */
@SuppressWarnings("PMD.DataClass")
public class Recognition {

    /**
     * String with request ID.
     */
    private String requestId;

    /**
     * An array containing recognition hypotheses.
     */
    @NonNull
    private RecognitionHypothesis[] hypotheses;

    /**
     * Null when no biometry scoring came with the result.
     */
    @Nullable
    private Biometry biometry;

    /**
     * Creates an object representing the result of recognition.
     *
     * @param hypotheses best results for current speech fragment recognition
     * @param biometry   current biometry scoring
     */
    public Recognition(@NonNull RecognitionHypothesis[] hypotheses, @Nullable Biometry biometry) {
        this.hypotheses = hypotheses;
        this.biometry = biometry;
    }

    /**
     * Creates an object representing the result of recognition.
     *
     * @param hypotheses best results for current speech fragment recognition
     * @param requestId  request ID
     * @param biometry   current biometry scoring
     */
    public Recognition(RecognitionHypothesis[] hypotheses, String requestId, @Nullable Biometry biometry) {
        // With the two-argument constructor, requestId stays null.
        this(hypotheses, biometry);
        this.requestId = requestId;
    }

    /**
     * Returns request ID.
     *
     * @return request ID.
     */
    public String getRequestId() {
        return requestId;
    }


    /**
     * Returns the hypotheses of recognition results.
     *
     * @return the hypotheses of recognition results.
     */
    @NonNull
    public RecognitionHypothesis[] getHypotheses() {
        // The stored array itself is returned, so changes made by the caller are visible here.
        return hypotheses;
    }

    /**
     * Returns the best recognition result.
     *
     * @return the best recognition result.
     */
    @NonNull
    public String getBestResultText() {
        // The first hypothesis is taken as the best. An empty array yields "" instead of an index
        // exception.
        return hypotheses.length > 0 ? hypotheses[0].getNormalized() : "";
    }

    @Nullable
    public Biometry getBiometry() {
        return biometry;
    }

    @Override
    public String toString() {
        return "Recognition{" +
                "hypotheses=" + Arrays.toString(hypotheses) +
                "'biometry=" + biometry +
                "'requestId='" + requestId + '\'' +
                '}';
    }

}

package ru.yandex.speechkit.gui.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.yandex.speechkit.AudioProcessingMode;
import ru.yandex.speechkit.Language;
import ru.yandex.speechkit.OnlineModel;

/**
 * The dialog's settings, shared by its screens. RecognizerActivity sets all of them from its
 * intent before the first screen reads them, so a dialog never sees a previous one's values; the
 * sound flag is set by the speak screen itself.
 */
public final class ConfigUtils {

    /**
     * The holder class is loaded on the first getInstance call, so the instance is created lazily,
     * once, without locking.
     */
    private static class InstanceHolder {
        static final ConfigUtils INSTANCE = new ConfigUtils();
    }

    /**
     * These fields are null until RecognizerActivity sets them, even though their getters are
     * marked non-null.
     */
    private Language language;
    private OnlineModel model;
    private boolean usePlatformRecognizer;
    private boolean showPartialResult;
    private boolean showHypotheses;
    private AudioProcessingMode audioProcessingMode;
    @Nullable
    private String retryModel;
    /**
     * This flag is not read from the intent. It keeps its last value, false before it is first
     * set, until the speak screen sets it.
     */
    private boolean allowSoundsPlaying;

    /**
     * Private, so getInstance is the only way to reach the shared settings.
     */
    private ConfigUtils() {
    }

    @NonNull
    public static ConfigUtils getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @NonNull
    public Language getLanguage() {
        return language;
    }

    public void setLanguage(@NonNull Language language) {
        this.language = language;
    }

    @NonNull
    public OnlineModel getModel() {
        return model;
    }

    public void setModel(@NonNull OnlineModel model) {
        this.model = model;
    }

    public boolean isUsePlatformRecognizer() {
        return usePlatformRecognizer;
    }

    public void setUsePlatformRecognizer(boolean usePlatformRecognizer) {
        this.usePlatformRecognizer = usePlatformRecognizer;
    }

    public boolean isShowPartialResult() {
        return showPartialResult;
    }

    public void setShowPartialResult(boolean showPartialResult) {
        this.showPartialResult = showPartialResult;
    }

    public boolean isShowHypotheses() {
        return showHypotheses;
    }

    public void setShowHypotheses(boolean showHypotheses) {
        this.showHypotheses = showHypotheses;
    }

    @NonNull
    public AudioProcessingMode getAudioProcessingMode() {
        return audioProcessingMode;
    }

    public void setAudioProcessingMode(@NonNull AudioProcessingMode audioProcessingMode) {
        this.audioProcessingMode = audioProcessingMode;
    }

    /**
     * Path of the phrase spotter model the error screen listens with for a spoken retry; null
     * means retry by tap only.
     */
    @Nullable
    public String getRetryModel() {
        return retryModel;
    }

    public void setRetryModel(@Nullable String retryModel) {
        this.retryModel = retryModel;
    }

    /**
     * False while the platform recognizer is in use, since it plays its own sounds.
     */
    public boolean isAllowSoundsPlaying() {
        return allowSoundsPlaying;
    }

    public void setAllowSoundsPlaying(boolean allowSoundsPlaying) {
        this.allowSoundsPlaying = allowSoundsPlaying;
    }
}

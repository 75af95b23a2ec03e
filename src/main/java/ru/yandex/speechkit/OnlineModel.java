package ru.yandex.speechkit;

import android.support.annotation.NonNull;

/**
 * The online recognition model.
 * It's used for voice recognition.
 * <p/>
 * Note: model names are case sensitive.
 */
public final class OnlineModel {

    /**
     * Speech recognition in the BUYING context.
     */
    public static final OnlineModel BUYING = new OnlineModel("buying");

    /**
     * Speech recognition in the DATES context.
     */
    public static final OnlineModel DATES = new OnlineModel("dates");

    /**
     * General speech recognition.
     */
    @Deprecated
    public static final OnlineModel GENERAL = new OnlineModel("general");

    /**
     * Freeform speech recognition.
     */
    @Deprecated
    public static final OnlineModel FREEFORM = new OnlineModel("freeform");

    /**
     * Speech recognition in the MAPS context.
     */
    public static final OnlineModel MAPS = new OnlineModel("maps");

    /**
     * Speech recognition in the MUSIC context.
     */
    public static final OnlineModel MUSIC = new OnlineModel("music");

    /**
     * Speech recognition in the NAMES context.
     */
    public static final OnlineModel NAMES = new OnlineModel("names");

    /**
     * Speech recognition in the NOTES context.
     */
    public static final OnlineModel NOTES = new OnlineModel("notes");

    /**
     * Speech recognition in the NUMBERS context.
     */
    public static final OnlineModel NUMBERS = new OnlineModel("numbers");

    /**
     * Speech recognition in the QUERIES context.
     */
    public static final OnlineModel QUERIES = new OnlineModel("queries");

    /**
     * General dialog model.
     */
    public static final OnlineModel DIALOG = new OnlineModel("dialog-general");

    /**
     * Public, so any model name can be used besides the constants. The name is used as given, and
     * case matters, so "Maps" is not "maps".
     */
    public OnlineModel(@NonNull String name) {
        this.name = name;
    }

    /**
     * Set only in the constructor and never changed. The constructor does not check for null.
     */
    @NonNull
    private final String name;

    /**
     * equals is not overridden, so two models built with the same name are different objects.
     * Compare getName() values instead of the models themselves.
     */
    @NonNull
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "OnlineModel{" +
            "name='" + name + '\'' +
            '}';
    }
}

/*
 * Holds the voice biometry estimates for one speaker: age, male, female, child and adult scores, a
 * seven-score Group, five Emotion scores and per-language scores, all in final fields. Each of the
 * four types is an Android Parcelable, so a whole result can be written to one parcel. The outer
 * object writes its floats, then Group and Emotion via writeParcelable, then the LanguageScore
 * array. Reading replays that exact sequence in the Parcel constructors, so each writeToParcel and
 * its matching constructor must keep fields in identical order.
 */
package ru.yandex.speechkit;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.Arrays;

public class Biometry implements Parcelable {

    /**
     * Raw Creator used by the framework and by readParcelable to rebuild instances; newArray
     * returns an array typed as Biometry[].
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public Biometry createFromParcel(final Parcel parcel) {
            return new Biometry(parcel);
        }

        @Override
        public Biometry[] newArray(final int size) {
            return new Biometry[size];
        }
    };

    /**
     * None of the float scores is range-checked; whatever the producer passes is stored and
     * parcelled as is.
     */
    private final float age;

    private final float maleScore;

    private final float femaleScore;

    private final float childScore;

    private final float adultScore;

    @NonNull
    private final Group group;

    @NonNull
    private final Emotion emotion;

    /**
     * The constructor keeps this array by reference, but getLanguageScores hands out a shallow
     * copy. The copy is enough because LanguageScore has only final fields and no setters.
     */
    @NonNull
    private final LanguageScore[] languageScores;

    public Biometry(final float age,
                    final float maleScore,
                    final float femaleScore,
                    final float childScore,
                    final float adultScore,
                    @NonNull final Group group,
                    @NonNull final Emotion emotion,
                    @NonNull final LanguageScore[] languageScores) {
        this.age = age;
        this.maleScore = maleScore;
        this.femaleScore = femaleScore;
        this.childScore = childScore;
        this.adultScore = adultScore;
        this.group = group;
        this.emotion = emotion;
        this.languageScores = languageScores;
    }

    /**
     * Reads in the order writeToParcel writes: five floats, Group, Emotion, then the LanguageScore
     * array. A mismatch would shift every later value.
     */
    public Biometry(@NonNull final Parcel parcel) {
        age = parcel.readFloat();
        maleScore = parcel.readFloat();
        femaleScore = parcel.readFloat();
        childScore = parcel.readFloat();
        adultScore = parcel.readFloat();
        // readParcelable resolves the class name that writeParcelable recorded, using this class
        // loader to find the nested Group and Emotion classes.
        group = parcel.readParcelable(getClass().getClassLoader());
        emotion = parcel.readParcelable(getClass().getClassLoader());
        // With the raw Creator the typed array comes back as Object[], so Arrays.copyOf copies it
        // into a new LanguageScore[] of the same length. For example, two parcelled scores give a
        // two-element array, and zero give an empty one.
        Object[] languageScoreObjs = parcel.createTypedArray(LanguageScore.CREATOR);
        languageScores = Arrays.copyOf(languageScoreObjs, languageScoreObjs.length, LanguageScore[].class);
    }

    public float getAge() {
        return age;
    }

    public float getMaleScore() {
        return maleScore;
    }

    public float getFemaleScore() {
        return femaleScore;
    }

    public float getChildScore() {
        return childScore;
    }

    public float getAdultScore() {
        return adultScore;
    }

    @NonNull
    public LanguageScore[] getLanguageScores() {
        // Each call returns a fresh shallow copy, so changing the returned array leaves this
        // object unchanged.
        return Arrays.copyOf(languageScores, languageScores.length);
    }

    @NonNull
    public Group getGroup() {
        return group;
    }

    @NonNull
    public Emotion getEmotion() {
        return emotion;
    }

    @Override
    public int describeContents() {
        // Zero because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        // Writes through the getters in the order the Parcel constructor reads. The incoming flags
        // are not forwarded; nested objects are written with 0.
        parcel.writeFloat(getAge());
        parcel.writeFloat(getMaleScore());
        parcel.writeFloat(getFemaleScore());
        parcel.writeFloat(getChildScore());
        parcel.writeFloat(getAdultScore());
        // writeParcelable stores the class name ahead of the contents, which is why the reading
        // side needs a class loader.
        parcel.writeParcelable(group, 0);
        parcel.writeParcelable(emotion, 0);
        // writeTypedArray writes the length, then each element without a class name, which matches
        // createTypedArray with LanguageScore.CREATOR on the reading side.
        parcel.writeTypedArray(languageScores, 0);
    }

    @Override
    public String toString() {
        return "Biometry{"
                + "age=" + age
                + ", maleScore=" + maleScore
                + ", femaleScore=" + femaleScore
                + ", childScore=" + childScore
                + ", adultScore=" + adultScore
                + ", group=" + group
                + ", emotion=" + emotion
                + ", languageScores=" + Arrays.toString(languageScores)
                + '}';
    }

    /**
     * Seven category scores, parcelled as seven floats in field order with no class names of their
     * own.
     */
    public static class Group implements Parcelable {
        public static final Creator CREATOR = new Creator() {
            @Override
            public Group createFromParcel(final Parcel parcel) {
                return new Group(parcel);
            }

            @Override
            public Group[] newArray(final int size) {
                return new Group[size];
            }
        };

        private final float childScore;

        private final float youngMaleScore;

        private final float youngFemaleScore;

        private final float adultMaleScore;

        private final float adultFemaleScore;

        private final float seniorMaleScore;

        private final float seniorFemaleScore;

        public Group(final float childScore,
                     final float youngMaleScore,
                     final float youngFemaleScore,
                     final float adultMaleScore,
                     final float adultFemaleScore,
                     final float seniorMaleScore,
                     final float seniorFemaleScore) {
            this.childScore = childScore;
            this.youngMaleScore = youngMaleScore;
            this.youngFemaleScore = youngFemaleScore;
            this.adultMaleScore = adultMaleScore;
            this.adultFemaleScore = adultFemaleScore;
            this.seniorMaleScore = seniorMaleScore;
            this.seniorFemaleScore = seniorFemaleScore;
        }

        /**
         * Reads the seven floats in exactly the order writeToParcel writes them; swapping two
         * lines would silently swap those scores.
         */
        public Group(@NonNull final Parcel parcel) {
            childScore = parcel.readFloat();
            youngMaleScore = parcel.readFloat();
            youngFemaleScore = parcel.readFloat();
            adultMaleScore = parcel.readFloat();
            adultFemaleScore = parcel.readFloat();
            seniorMaleScore = parcel.readFloat();
            seniorFemaleScore = parcel.readFloat();
        }

        public float getChildScore() {
            return childScore;
        }

        public float getYoungMaleScore() {
            return youngMaleScore;
        }

        public float getYoungFemaleScore() {
            return youngFemaleScore;
        }

        public float getAdultMaleScore() {
            return adultMaleScore;
        }

        public float getAdultFemaleScore() {
            return adultFemaleScore;
        }

        public float getSeniorMaleScore() {
            return seniorMaleScore;
        }

        public float getSeniorFemaleScore() {
            return seniorFemaleScore;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel parcel, final int flags) {
            parcel.writeFloat(childScore);
            parcel.writeFloat(youngMaleScore);
            parcel.writeFloat(youngFemaleScore);
            parcel.writeFloat(adultMaleScore);
            parcel.writeFloat(adultFemaleScore);
            parcel.writeFloat(seniorMaleScore);
            parcel.writeFloat(seniorFemaleScore);
        }

        @Override
        public String toString() {
            return "Group{"
                    + "childScore=" + childScore
                    + ", youngMaleScore=" + youngMaleScore
                    + ", youngFemaleScore=" + youngFemaleScore
                    + ", adultMaleScore=" + adultMaleScore
                    + ", adultFemaleScore=" + adultFemaleScore
                    + ", seniorMaleScore=" + seniorMaleScore
                    + ", seniorFemaleScore=" + seniorFemaleScore
                    + '}';
        }
    }

    /**
     * Five emotion scores, parcelled as five floats in field order; the Parcel constructor and
     * writeToParcel share that order.
     */
    public static class Emotion implements Parcelable {
        public static final Creator CREATOR = new Creator() {
            @Override
            public Emotion createFromParcel(final Parcel parcel) {
                return new Emotion(parcel);
            }

            @Override
            public Emotion[] newArray(final int size) {
                return new Emotion[size];
            }
        };

        private final float angerScore;

        private final float dissappScore;

        private final float joyScore;

        private final float neutralScore;

        private final float pleasureScore;

        public Emotion(final float angerScore,
                       final float dissappScore,
                       final float joyScore,
                       final float neutralScore,
                       final float pleasureScore) {
            this.angerScore = angerScore;
            this.dissappScore = dissappScore;
            this.joyScore = joyScore;
            this.neutralScore = neutralScore;
            this.pleasureScore = pleasureScore;
        }

        public Emotion(@NonNull final Parcel parcel) {
            angerScore = parcel.readFloat();
            dissappScore = parcel.readFloat();
            joyScore = parcel.readFloat();
            neutralScore = parcel.readFloat();
            pleasureScore = parcel.readFloat();
        }

        public float getAngerScore() {
            return angerScore;
        }

        public float getDissappScore() {
            return dissappScore;
        }

        public float getJoyScore() {
            return joyScore;
        }

        public float getNeutralScore() {
            return neutralScore;
        }

        public float getPleasureScore() {
            return pleasureScore;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            return "Emotion{"
                    + "angerScore=" + angerScore
                    + ", dissappScore=" + dissappScore
                    + ", joyScore=" + joyScore
                    + ", neutralScore=" + neutralScore
                    + ", pleasureScore=" + pleasureScore
                    + '}';
        }

        /**
         * Must stay in step with the Parcel constructor above: anger, dissapp, joy, neutral, then
         * pleasure.
         */
        @Override
        public void writeToParcel(final Parcel parcel, final int flags) {
            parcel.writeFloat(angerScore);
            parcel.writeFloat(dissappScore);
            parcel.writeFloat(joyScore);
            parcel.writeFloat(neutralScore);
            parcel.writeFloat(pleasureScore);
        }
    }

    /**
     * Pairs a language string with its score, parcelled as the string followed by the float.
     */
    public static class LanguageScore implements Parcelable {

        public static final Creator CREATOR = new Creator() {
            @Override
            public LanguageScore createFromParcel(final Parcel parcel) {
                return new LanguageScore(parcel);
            }

            @Override
            public LanguageScore[] newArray(final int size) {
                return new LanguageScore[size];
            }
        };

        @NonNull
        private final String language;

        private final float score;

        public LanguageScore(@NonNull final String language, final float score) {
            this.language = language;
            this.score = score;
        }

        @NonNull
        public String getLanguage() {
            return language;
        }

        public float getScore() {
            return score;
        }

        /**
         * This is the constructor CREATOR calls; it reads the string and then the float, mirroring
         * writeToParcel.
         */
        public LanguageScore(@NonNull final Parcel parcel) {
            language = parcel.readString();
            score = parcel.readFloat();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel parcel, final int flags) {
            parcel.writeString(getLanguage());
            parcel.writeFloat(getScore());
        }

        @Override
        public String toString() {
            return "LanguageScore{"
                    + "language='" + language + '\''
                    + ", score=" + score
                    + '}';
        }
    }
}

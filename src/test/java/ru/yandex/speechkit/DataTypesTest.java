/*
 * Checks two value types. A Biometry with a nested group, emotion scores and language scores must
 * come back unchanged from a Parcel. SoundBuffer durations must follow the channel count, sample
 * rate and sample size.
 */
package ru.yandex.speechkit;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DataTypesTest {
    @Test
    public void biometrySurvivesParcelRoundTrip() {
        final Biometry biometry = new Biometry(31f, 0.9f, 0.1f, 0.05f, 0.95f,
                new Biometry.Group(0.01f, 0.02f, 0.03f, 0.8f, 0.04f, 0.05f, 0.06f),
                new Biometry.Emotion(0.1f, 0.2f, 0.3f, 0.35f, 0.05f),
                new Biometry.LanguageScore[]{new Biometry.LanguageScore("ru-RU", 0.7f),
                        new Biometry.LanguageScore("en-US", 0.3f)});
        final Parcel parcel = Parcel.obtain();
        biometry.writeToParcel(parcel, 0);
        // Rewinds the parcel so the creator reads from the first byte written.
        parcel.setDataPosition(0);

        final Biometry copy = (Biometry) Biometry.CREATOR.createFromParcel(parcel);

        // Comparing toString output checks every field that toString prints in a single assertion.
        assertEquals(biometry.toString(), copy.toString());
        assertEquals(0.8f, copy.getGroup().getAdultMaleScore(), 0f);
        assertEquals("en-US", copy.getLanguageScores()[1].getLanguage());
        parcel.recycle();
    }

    @Test
    public void soundBufferDurationFollowsItsFormat() {
        final SoundInfo stereo = new SoundInfo(SoundFormat.PCM, 2, 8000, 2);
        // 8000 bytes / (2 channels * 8000 Hz * 2 bytes) = 0.25 s, which is 250 ms.
        assertEquals(250, SoundBuffer.calculateDurationMs(new SoundBuffer(new byte[8000], stereo)));
        // A buffer with no data and no info gives 0 instead of failing.
        assertEquals(0, SoundBuffer.calculateDurationMs(new SoundBuffer(null, null)));
    }
}

/*
 * Part of the engine stand-in (see Engine): stands in for the device's speaker behind
 * android.media.AudioTrack, which these machines lack. Robolectric's own ShadowAudioTrack takes the
 * audio (its audio data listeners still hear it) and counts the playback head as the frames written
 * since the last flush; this shadow adds the notification marker as the platform reports it: once
 * the head reaches the marker position, the position listener's onMarkerReached is called on the
 * listener's handler, through AudioTrack's own postEventFromNative.
 */
package ru.yandex.speechkit.internal;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;

@Implements(AudioTrack.class)
public class ShadowSpeakerAudioTrack extends ShadowAudioTrack {
    /** The platform's event code for a reached marker (AudioTrack.NATIVE_EVENT_MARKER). */
    private static final int NATIVE_EVENT_MARKER = 3;

    @RealObject
    private AudioTrack track;
    private int marker;
    private boolean markerReached;

    @Implementation
    protected int native_set_marker_pos(int marker) {
        this.marker = marker;
        markerReached = false;
        reportMarker();
        return AudioTrack.SUCCESS;
    }

    @Override
    @Implementation
    protected int native_write_byte(byte[] audioData, int offsetInBytes, int sizeInBytes, int format,
                                    boolean isBlocking) {
        final int written = super.native_write_byte(audioData, offsetInBytes, sizeInBytes, format, isBlocking);
        reportMarker();
        return written;
    }

    private void reportMarker() {
        // The head here counts frames written, so the marker fires as soon as a write reaches it;
        // on a device it fires once those frames have played.
        if (marker > 0 && !markerReached && getPlaybackHeadPosition() >= marker) {
            markerReached = true;
            ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
                    ClassParameter.from(Object.class, new WeakReference<>(track)),
                    ClassParameter.from(int.class, NATIVE_EVENT_MARKER), ClassParameter.from(int.class, 0),
                    ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
        }
    }
}

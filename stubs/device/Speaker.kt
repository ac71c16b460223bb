/*
 * Stand-in for the phone's loudspeaker (a device part): Robolectric's AudioTrack takes the PCM that
 * the app writes (its data listeners hear it) but reports a playback rate of 0, which no real track
 * has; with this shadow a track plays at its own sample rate. Registered for the start and the tests
 * in src/test/resources/robolectric.properties.
 */
package stub.device

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class Speaker : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack

    @Implementation
    protected fun native_get_playback_rate(): Int = track.sampleRate
}

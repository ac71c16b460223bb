// Stand-in for io.livekit.android.audio.AudioHandler (LiveKit Android SDK): the Room starts it when it
// connects and stops it when it leaves.
package io.livekit.android.audio

interface AudioHandler {
    fun start()
    fun stop()
}

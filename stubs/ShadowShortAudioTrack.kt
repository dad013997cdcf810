// Stand-in for the audio device under Robolectric, not part of the app: Robolectric's
// ShadowAudioTrack takes only byte writes, so this shadow hands 16-bit samples, little-endian, to
// its byte path. Registered for every run in src/test/resources/robolectric.properties.
package ru.veltavan.toner.stubs

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder

@Implements(AudioTrack::class)
class ShadowShortAudioTrack : ShadowAudioTrack() {

    @Implementation
    protected fun native_write_short(
        audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, format: Int, isBlocking: Boolean
    ): Int {
        val bytes = ByteBuffer.allocate(sizeInShorts * 2).order(ByteOrder.LITTLE_ENDIAN)
        bytes.asShortBuffer().put(audioData, offsetInShorts, sizeInShorts)
        val written = native_write_byte(bytes.array(), 0, sizeInShorts * 2, format, isBlocking)
        return if (written < 0) written else written / 2
    }
}

package com.syretra.pos

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The tablet's speaker under Robolectric: its AudioTrack shadow takes bytes but not the 16-bit samples
 * that OfflineSpeech writes, so these are handed on to it as bytes (registered in robolectric.properties).
 */
@Implements(AudioTrack::class)
class SpeakerShadow : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        val bytes = ByteArray(size * 2)
        for (i in 0 until size) {
            bytes[2 * i] = data[offset + i].toInt().toByte()
            bytes[2 * i + 1] = (data[offset + i].toInt() shr 8).toByte()
        }
        return native_write_byte(bytes, 0, bytes.size, format, blocking) / 2
    }
}

/*
 * Holds audio samples with their sample rate and a cached flag.
 */
package com.syretra.pos

data class SpeechClip(
    val samples: ShortArray,
    val sampleRate: Int,
    val cached: Boolean
)

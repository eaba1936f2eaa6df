// Stand-in for the sherpa-onnx offline TTS engine (com.k2fsa.sherpa.onnx). The real library
// loads Android JNI libraries that can't load on the JVM, so this plain Kotlin version is
// compiled into the app for host (Robolectric) builds. It offers only the members that
// OfflineVoiceSynthesizer calls, and generate() returns a quiet sine tone whose length follows
// the text length and the speed, so callers get real samples.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

class OfflineTtsVitsModelConfig(val model: String, val lexicon: String, val tokens: String)

class OfflineTtsModelConfig(
    val vits: OfflineTtsVitsModelConfig,
    val numThreads: Int,
    val debug: Boolean,
    val provider: String
)

class OfflineTtsConfig(val model: OfflineTtsModelConfig, val ruleFsts: String)

class GeneratedAudio(val samples: FloatArray, val sampleRate: Int)

class OfflineTts(assetManager: AssetManager?, val config: OfflineTtsConfig) {
    private var released = false

    /** About 0.2 s of a 440 Hz tone at amplitude 0.1 per character, divided by [speed]. */
    fun generate(text: String, sid: Int = 0, speed: Float = 1.0f): GeneratedAudio {
        check(!released) { "OfflineTts already released" }
        val count = maxOf(1, (text.length * SAMPLE_RATE * 0.2f / speed.coerceAtLeast(0.1f)).roundToInt())
        val samples = FloatArray(count) { i -> (0.1 * sin(2 * PI * 440.0 * i / SAMPLE_RATE)).toFloat() }
        return GeneratedAudio(samples, SAMPLE_RATE)
    }

    fun release() {
        released = true
    }

    private companion object {
        const val SAMPLE_RATE = 16000
    }
}

/*
 * Converts short text into 16-bit PCM speech with an on-device sherpa-onnx VITS model and keeps
 * rendered clips in a disk cache keyed by a SHA-256 hash of the text. render tries the cache file
 * first. On a miss or an unreadable file it builds the engine through prepare, generates float
 * samples, converts them to shorts, writes them through a temporary file and then trims the cache.
 * The engine is shared state: prepare creates it once, close releases it, and a later render
 * builds it again.
 */
package com.syretra.pos

import android.content.Context
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.security.MessageDigest

class OfflineVoiceSynthesizer(private val context: Context) {
    /**
     * The directory is created at construction and holds every .pcm clip and .tmp file.
     */
    private val cache = File(context.cacheDir, "offline-speech-v1").apply { mkdirs() }
    private var engine: OfflineTts? = null

    /**
     * The engine is built only when none exists, so repeated calls cost nothing; the model paths
     * are read from the app assets through context.assets.
     */
    fun prepare() {
        if (engine != null) return
        val vits = OfflineTtsVitsModelConfig(
            model = "offline-voice/model.onnx",
            lexicon = "offline-voice/lexicon.txt",
            tokens = "offline-voice/tokens.txt"
        )
        val model = OfflineTtsModelConfig(vits = vits, numThreads = 2, debug = false, provider = "cpu")
        // The text-normalization rule FSTs are passed to the engine as one comma-separated list of
        // asset paths.
        val rules = listOf("phone.fst", "date.fst", "number.fst", "new_heteronym.fst")
            .joinToString(",") { "offline-voice/$it" }
        engine = OfflineTts(
            assetManager = context.assets,
            config = OfflineTtsConfig(model = model, ruleFsts = rules)
        )
    }

    fun render(text: String): SpeechClip {
        // Only non-blank text of at most 160 characters is accepted; anything else throws
        // IllegalArgumentException before any cache or engine work.
        require(text.isNotBlank() && text.length <= 160)
        val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        // Each byte is masked to 0..255 so that negative bytes format as two hex digits, for
        // example byte -1 becomes ff, which makes every key 64 characters long.
        val key = digest.joinToString("") { "%02x".format(it.toInt() and 255) }
        val cached = File(cache, "$key.pcm")
        // Cache file layout: sample rate, sample count, then 16-bit samples
        if (cached.isFile) {
            try {
                DataInputStream(BufferedInputStream(cached.inputStream(), 8192)).use { input ->
                    val rate = input.readInt()
                    val count = input.readInt()
                    // The header must agree with the file size: a count of 1000 requires 8 + 2000
                    // = 2008 bytes. A failed check throws, and the catch below deletes the file.
                    require(rate in 8000..48000 && count in 1..4_000_000 && cached.length() == 8L + count * 2L)
                    val samples = ShortArray(count) { input.readShort() }
                    // A cache hit refreshes the modification time, which the eviction below uses
                    // as its recency order.
                    cached.setLastModified(System.currentTimeMillis())
                    return SpeechClip(samples, rate, true)
                }
            } catch (e: Exception) {
                cached.delete()
            }
        }

        prepare()
        val audio = engine!!.generate(text = text, sid = 0, speed = 1.18f)
        require(audio.samples.isNotEmpty()) { "未生成有效语音" }
        val samples = ShortArray(audio.samples.size) { index ->
            (audio.samples[index].coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort()
        }
        val temporary = File(cache, "$key.tmp")
        temporary.outputStream().buffered().use { output ->
            output.write(audio.sampleRate shr 24)
            output.write(audio.sampleRate shr 16)
            output.write(audio.sampleRate shr 8)
            output.write(audio.sampleRate)
            val count = samples.size
            output.write(count shr 24); output.write(count shr 16); output.write(count shr 8); output.write(count)
            samples.forEach { value ->
                val small = value.toInt()
                output.write(small shr 8)
                output.write(small)
            }
        }
        // Writing to .tmp first means a half-written file never carries the .pcm name; if the
        // rename fails, the clip is simply not cached.
        if (!temporary.renameTo(cached)) temporary.delete()
        // Evict the least recently used clips once the cache exceeds 64 MiB
        val pcmFiles = cache.listFiles()?.filter { it.extension == "pcm" }
            ?.sortedBy { it.lastModified() }
            .orEmpty()
        // Files are visited oldest first and deleted until the total is at most 64 MiB. For
        // example, a 70 MiB cache whose oldest file is 10 MiB stops after one deletion.
        var total = pcmFiles.fold(0L) { current, file -> current + file.length() }
        pcmFiles.forEach { file ->
            if (total <= 64 * 1024 * 1024L) return@forEach
            total -= file.length()
            file.delete()
        }
        return SpeechClip(samples, audio.sampleRate, false)
    }

    /**
     * This releases the native engine; a later render calls prepare again.
     */
    fun close() {
        engine?.release()
        engine = null
    }
}

/*
 * Renders text to 16-bit mono PCM with OfflineVoiceSynthesizer and streams it through an
 * AudioTrack, reporting each stage through the event callback. Every prepare, render and playback
 * runs on one daemon worker thread, so speak requests queue and play one after another. A shared
 * closed flag is checked before and after rendering and throughout playback. The current track is
 * published so close can pause it from another thread.
 */
package com.syretra.pos

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.SystemClock
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

/** Synthesizes and plays speech offline on a single worker thread, reporting progress through [event]. */
class OfflineSpeech(context: Context, private val event: (String, JSONObject) -> Unit) {
    private val app = context.applicationContext
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "pos-offline-speech").apply { isDaemon = true } }
    private val closed = AtomicBoolean(false)
    private val synth = OfflineVoiceSynthesizer(app)
    /**
     * Volatile so the thread calling close sees the track that the worker is currently playing.
     */
    @Volatile private var track: AudioTrack? = null

    fun prepare() {
        worker.execute {
            if (closed.get()) return@execute
            runCatching {
                synth.prepare()
                event("speech_ready", JSONObject().put("source", "offline"))
            }.onFailure { failure(it) }
        }
    }

    fun speak(text: String) {
        // Blank text is dropped before anything is queued.
        if (closed.get() || text.isBlank()) return
        worker.execute {
            if (closed.get()) return@execute
            try {
                val started = SystemClock.elapsedRealtime()
                val audio = synth.render(text)
                // Re-checked after rendering, which may take a while, so nothing plays once close
                // has run.
                if (closed.get()) return@execute
                val payload = JSONObject().put("text", text).put("source", "offline")
                    .put("cached", audio.cached).put("synthesis_ms", SystemClock.elapsedRealtime() - started)
                    .put("samples", audio.samples.size)
                event("speech_generated", payload)
                val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // A muted music stream is only reported; playback still goes ahead.
                if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                    event("speech_muted", payload)
                }
                val minimum = AudioTrack.getMinBufferSize(audio.sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
                // getMinBufferSize returns a negative error code for unsupported formats, and this
                // check turns that into a speech_error.
                require(minimum > 0)
                val output = AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setAudioFormat(AudioFormat.Builder().setSampleRate(audio.sampleRate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setTransferMode(AudioTrack.MODE_STREAM).setBufferSizeInBytes(max(minimum, 4096)).build()
                track = output
                try {
                    require(output.state == AudioTrack.STATE_INITIALIZED) { "音频设备未就绪" }
                    output.play()
                    event("speech_play_started", payload)
                    var offset = 0
                    while (!closed.get() && offset < audio.samples.size) {
                        // Writes at most 2048 samples per call and blocks until they are queued.
                        // Each pass re-checks closed so that close can stop the stream part way
                        // through.
                        val count = output.write(audio.samples, offset, minOf(2048, audio.samples.size - offset), AudioTrack.WRITE_BLOCKING)
                        check(count > 0) { "音频播放失败($count)" }
                        offset += count
                    }
                    // The deadline is the clip's length plus 2 s of slack; for example, 22050
                    // samples at 22050 Hz give 1000 + 2000 = 3000 ms from now.
                    val deadline = SystemClock.elapsedRealtime() + audio.samples.size * 1000L / audio.sampleRate + 2000L
                    // Polls every 15 ms until the playback head has passed every sample, close is
                    // called, or the deadline passes.
                    while (!closed.get() && output.playbackHeadPosition.toLong() < audio.samples.size && SystemClock.elapsedRealtime() < deadline) Thread.sleep(15)
                    if (!closed.get()) {
                        // If the deadline passed first, this throws, and the outer catch reports
                        // it as speech_error.
                        check(output.playbackHeadPosition.toLong() >= audio.samples.size) { "音频播放超时" }
                        event("speech_play_completed", payload)
                    }
                } finally {
                    track = null
                    try {
                        // Exceptions from stop are ignored, so release still runs even if the
                        // track never started.
                        output.stop()
                    } catch (e: Exception) {
                    }
                    output.release()
                }
            } catch (error: Throwable) {
                // Errors raised after close are not reported.
                if (!closed.get()) failure(error)
            }
        }
    }

    private fun failure(error: Throwable) {
        event("speech_error", JSONObject().put("source", "offline")
            .put("error", error.message ?: error.javaClass.simpleName))
    }

    fun close() {
        // compareAndSet means only the first call does any work.
        if (!closed.compareAndSet(false, true)) return
        try {
            // Pausing and flushing from the caller's thread cuts current playback short; the
            // worker loop then sees closed and finishes.
            track?.pause(); track?.flush()
        } catch (e: Exception) {
        }
        // The synthesizer is closed on the worker after the running task. Queued speak tasks
        // return at their closed check. shutdown still lets these queued tasks run.
        worker.execute { synth.close() }
        worker.shutdown()
    }
}

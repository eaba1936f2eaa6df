/*
 * Sits as a layout above the views that receive key input and collects letter, digit, hyphen and
 * underscore keys into a ScanPacketBuffer. When Enter, numpad Enter or Tab is pressed, or an
 * ACTION_MULTIPLE string ends in CR, LF or tab, it asks the buffer whether the run looks like a
 * scan. On acceptance it restores each EditText the run typed into to its earlier text and
 * selection, then passes the code and the view focused at the run's start to onScan. While
 * debugActive returns true, each run is also recorded and reported through onDiagnostic.
 */
package com.syretra.pos

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

class ScanInterceptorLayout(context: Context) : LinearLayout(context) {
    var onScan: ((String, View?) -> Unit)? = null
    var onDiagnostic: ((JSONObject) -> Unit)? = null
    var debugActive: (() -> Boolean)? = null
    private val debugHandler = Handler(Looper.getMainLooper())
    private val packet = ScanPacketBuffer()
    private data class EditorState(val text: String, val start: Int, val end: Int)
    /**
     * Holds one snapshot per EditText focused during the current run, taken the first time that
     * editor is seen, in insertion order.
     */
    private val editors = linkedMapOf<EditText, EditorState>()
    private var focusAtStart: View? = null
    /**
     * Key codes whose press ended an accepted scan, so the matching ACTION_UP is swallowed too
     * instead of reaching the children.
     */
    private val consumedUps = mutableSetOf<Int>()
    /**
     * Incremented on every emit or discard and on each traced key; a delayed no_terminator
     * callback fires only if the value it captured is still current.
     */
    private var traceGeneration = 0
    private val traceChars = StringBuilder()
    private var traceKeys = JSONArray()

    /**
     * Reports only a non-empty trace while debugging is on, but always clears it and bumps the
     * generation so pending delayed callbacks go stale.
     */
    private fun emitTrace(outcome: String, endingAt: Long = 0L, endingKey: Int = -1) {
        if (traceChars.isNotEmpty() && debugActive?.invoke() == true) {
            onDiagnostic?.invoke(
                JSONObject()
                    .put("outcome", outcome)
                    .put("raw", traceChars.toString())
                    .put("length", traceChars.length)
                    .put("keys", traceKeys)
                    .put("ending_event_ms", endingAt)
                    .put("ending_key", endingKey)
                    .put("focus_hint", (focusAtStart as? TextView)?.hint?.toString().orEmpty())
            )
        }
        traceChars.setLength(0)
        traceKeys = JSONArray()
        traceGeneration++
    }

    private fun append(ch: Char, eventTime: Long, event: KeyEvent? = null) {
        // True means the buffer began a new run (empty, gap over the timeout, or length cap); an
        // old trace of four or more characters is reported, a shorter one dropped, and the
        // snapshots and start focus are reset.
        if (packet.append(ch, eventTime)) {
            if (traceChars.length >= 4) emitTrace("gap_or_length_reset")
            else {
                traceChars.setLength(0)
                traceKeys = JSONArray()
            }
            editors.clear()
            focusAtStart = findFocus()
        }
        // A focus that is not a TextView is still traced; only a TextView for which
        // diagnosticSensitive returns true suppresses tracing.
        if (debugActive?.invoke() == true && (findFocus() as? TextView)?.let(::diagnosticSensitive) != true) {
            traceChars.append(ch)
            traceKeys.put(
                JSONObject()
                    .put("char", ch.toString())
                    .put("unicode", ch.code)
                    .put("event_ms", eventTime)
                    .put("handled_uptime_ms", SystemClock.uptimeMillis())
                    .put("key_code", event?.keyCode ?: -1)
                    .put("scan_code", event?.scanCode ?: -1)
                    .put("action", event?.action ?: -1)
                    .put("source", event?.source ?: 0)
                    .put("flags", event?.flags ?: 0)
                    .put("device_id", event?.deviceId ?: -1)
                    .put("device_name", event?.device?.name.orEmpty())
                    .put("vendor_id", event?.device?.vendorId ?: 0)
                    .put("product_id", event?.device?.productId ?: 0)
            )
            // With keys at 0 and 100 ms, the first callback holds n and the second n+1, so only
            // the last key's callback can emit.
            val generation = ++traceGeneration
            // Report a trace that never saw a terminator once no further key has arrived.
            debugHandler.postDelayed({
                if (generation == traceGeneration && traceChars.length >= 4) emitTrace("no_terminator")
            }, 2_300L)
        }
        val editor = findFocus() as? EditText ?: return
        // This runs before super.dispatchKeyEvent delivers the key, so the snapshot holds the text
        // from before the scan reached this editor.
        if (editor !in editors) editors[editor] = EditorState(editor.text.toString(), editor.selectionStart, editor.selectionEnd)
    }

    /**
     * Returns true only when the buffer accepts; the trace is reported either way, and snapshots
     * and the start focus are dropped in both cases.
     */
    private fun finish(eventTime: Long, endingKey: Int = -1): Boolean {
        val code = packet.finish(eventTime)
        emitTrace(if (code == null) "rejected" else "accepted", eventTime, endingKey)
        val target = focusAtStart
        if (code != null) {
            // Undo what the scanner typed into the editors before handing the code on.
            editors.forEach { (editor, state) ->
                editor.setText(state.text)
                // A negative selectionStart skips restoring the cursor; both ends are clamped to
                // the restored text length.
                if (state.start >= 0) editor.setSelection(
                    state.start.coerceIn(0, state.text.length),
                    state.end.coerceIn(0, state.text.length)
                )
            }
        }
        editors.clear()
        focusAtStart = null
        if (code == null) return false
        onScan?.invoke(code, target)
        return true
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only keys without FLAG_SOFT_KEYBOARD, and only while onScan is set, are tracked;
        // anything else resets the run and trace and passes through.
        val isRealScannerInput = onScan != null && (event.flags and KeyEvent.FLAG_SOFT_KEYBOARD) == 0
        if (!isRealScannerInput) {
            packet.clear(); editors.clear(); traceChars.setLength(0); traceKeys = JSONArray()
            traceGeneration++
            return super.dispatchKeyEvent(event)
        }
        if (
            event.action == KeyEvent.ACTION_DOWN &&
            event.unicodeChar == 0 &&
            debugActive?.invoke() == true &&
            (findFocus() as? TextView)?.let(::diagnosticSensitive) != true
        ) {
            onDiagnostic?.invoke(
                JSONObject()
                    .put("outcome", "non_character_key")
                    .put("key_code", event.keyCode)
                    .put("scan_code", event.scanCode)
                    .put("source", event.source)
                    .put("flags", event.flags)
                    .put("device_name", event.device?.name.orEmpty())
                    .put("event_ms", event.eventTime)
                    .put("handled_uptime_ms", SystemClock.uptimeMillis())
            )
        }
        // Swallows the release of a terminator whose press completed an accepted scan.
        if (event.action == KeyEvent.ACTION_UP && consumedUps.remove(event.keyCode)) return true
        if (event.action == KeyEvent.ACTION_MULTIPLE) {
            // The trimmed copy drops trailing terminators while characterText keeps them, so
            // "ABCD1234\n" gives lengths 8 and 9 and the string ends its own run.
            val text = event.characters?.trimEnd('\r', '\n', '\t')
            val characterText = event.characters
            if (!characterText.isNullOrEmpty() && text?.all {
                    it.isLetterOrDigit() || it == '-' || it == '_'
                } == true) {
                text.forEach { append(it, event.eventTime, event) }
                // A rejected run falls through so the event still reaches the children.
                if (text.length != characterText.length && finish(event.eventTime)) return true
            }
        }
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
                event.keyCode == KeyEvent.KEYCODE_TAB) {
                // Recorded before finish so an accepted scan swallows the release; removed on
                // rejection so press and release both pass through.
                consumedUps += event.keyCode
                if (finish(event.eventTime, event.keyCode)) return true
                consumedUps.remove(event.keyCode)
            } else if (!event.isCtrlPressed && !event.isAltPressed) {
                val ch = event.unicodeChar.takeIf { it > 0 }?.toChar()
                if (ch != null && (ch.isLetterOrDigit() || ch == '-' || ch == '_')) {
                    append(ch, event.eventTime, event)
                } else if (
                    event.keyCode != KeyEvent.KEYCODE_SHIFT_LEFT &&
                    event.keyCode != KeyEvent.KEYCODE_SHIFT_RIGHT
                ) {
                    // Shift is exempt so shifted letters do not break a run.
                    packet.clear(); editors.clear()
                }
            } else {
                // Ctrl or Alt chords break the run.
                packet.clear(); editors.clear()
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onDetachedFromWindow() {
        // The generation bump disarms any pending no_terminator callback.
        packet.clear(); editors.clear(); consumedUps.clear()
        traceChars.setLength(0)
        traceKeys = JSONArray()
        traceGeneration++
        super.onDetachedFromWindow()
    }
}

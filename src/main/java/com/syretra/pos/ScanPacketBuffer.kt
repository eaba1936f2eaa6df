/*
 * Holds the characters of one candidate scan with the times of its first and latest key,
 * restarting when a gap exceeds TIMEOUT_MS or MAX_LEN is reached. finish decides acceptance and
 * always empties the buffer. A run passes when the terminator follows within TIMEOUT_MS, it spans
 * at most ten seconds, and it is either all digits of length 8, 12, 13 or 14 or has 4 to 64
 * characters typed at scanner speed.
 */
package com.syretra.pos

class ScanPacketBuffer {
    private val value = StringBuilder()
    private var firstAt = 0L
    private var lastAt = 0L

    fun append(ch: Char, eventTime: Long): Boolean {
        val started = value.isEmpty() || eventTime - lastAt > TIMEOUT_MS || value.length >= MAX_LEN
        if (started) { value.setLength(0); firstAt = eventTime }
        value.append(ch)
        lastAt = eventTime
        return started
    }

    fun finish(eventTime: Long): String? {
        val text = value.toString()
        val duration = lastAt - firstAt
        // Typed at scanner speed: at most one key interval per character.
        val trustedLinear = text.length in MIN_LEN until 65 &&
            duration <= (text.length - 1) * SCANNER_KEY_DELTA_MS
        // Accept numeric codes of the usual barcode lengths, or anything typed at scanner speed.
        val accepted = text.isNotEmpty() && eventTime - lastAt <= TIMEOUT_MS && duration <= 10_000 && (
            text.all { it in '0'..'9' } && text.length in listOf(8, 12, 13, 14) ||
                    trustedLinear
            )
        clear()
        return if (accepted) text else null
    }

    fun clear() { value.setLength(0); firstAt = 0L; lastAt = 0L }

    private companion object {
        const val MIN_LEN = 4
        const val MAX_LEN = 128
        const val TIMEOUT_MS = 2_000L
        const val SCANNER_KEY_DELTA_MS = 40L
    }
}

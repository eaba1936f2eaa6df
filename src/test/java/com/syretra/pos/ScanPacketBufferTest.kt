package com.syretra.pos

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ScanPacketBufferTest {
    private val b = ScanPacketBuffer()
    private var t = 1_000L

    /** Appends [text] [gap] ms apart and finishes [endGap] ms after the last key. */
    private fun read(text: String, gap: Long = 10, endGap: Long = 5): String? {
        text.forEach { b.append(it, t); t += gap }
        return b.finish(t - gap + endGap)
    }

    @Test fun lengthsGapAndSpeedRules() {
        val ean = "6930001000010"
        // speed: one key interval of at most 40 ms per character, else only usual numeric lengths
        assertEquals("A1B2C", read("A1B2C", gap = 40))
        assertNull(read("A1B2C", gap = 41))
        assertEquals("12345678", read("12345678", gap = 500))
        assertEquals(ean, read(ean, gap = 800))
        assertNull(read("123456789", gap = 500))
        assertNull(read(ean, gap = 900)) // longer than 10 s
        // lengths: 4..64 at scanner speed
        assertNull(read("123"))
        assertEquals("1234", read("1234"))
        assertEquals("A".repeat(64), read("A".repeat(64), gap = 1))
        assertNull(read("A".repeat(65), gap = 1))
        // gap: over 2 s between keys starts a new packet; Enter over 2 s after the last key is refused
        assertTrue(b.append('9', t)); assertFalse(b.append('9', t + 2_000))
        t += 4_001
        assertEquals(ean, read(ean))
        assertNull(read(ean, endGap = 2_001))
        // a full 128-character packet starts afresh; finish clears
        assertEquals("WXYZ", read("A".repeat(128) + "WXYZ", gap = 1))
        assertNull(b.finish(t))
    }
}

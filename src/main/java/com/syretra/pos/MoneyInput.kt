package com.syretra.pos

/**
 * Returns null unless the text is a plain, finite, non-negative decimal. For example "１２，５"
 * becomes "12,5" and then 12.5, while "12,345" and "-1" both give null.
 */
fun parseMoneyInput(text: String): Double? {
    // Format characters such as zero-width marks are trimmed as well, since pasted or IME text can
    // carry them at either end.
    val trimmed = text.trim { it.isWhitespace() || Character.isSpaceChar(it) || it.category == CharCategory.FORMAT }
    // Map digits of any script and fullwidth or Arabic punctuation to their ASCII forms so
    // keypad and IME input parses the same way.
    val normalized = buildString(trimmed.length) {
        for (character in trimmed) {
            val digit = Character.digit(character, 10)
            append(when {
                digit >= 0 -> '0' + digit
                character == '．' || character == '٫' -> '.'
                // Fullwidth comma is a common CJK IME decimal separator.
                character == '，' -> ','
                character == '－' -> '-'
                character == '＋' -> '+'
                else -> character
            })
        }
    }
    val standard = if (normalized.contains(',')) {
        // A comma counts as the decimal separator only when one or two digits follow it, so
        // grouped amounts such as "12,345" are rejected rather than guessed.
        if (!Regex("[+-]?[0-9]+,[0-9]{1,2}").matches(normalized)) return null
        normalized.replace(',', '.')
    } else normalized
    // Kotlin's Double parser also accepts forms such as "NaN", "Infinity" and exponents.
    // Only plain decimal text is accepted here.
    val accepted = standard.matches(Regex("[+-]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)"))
    val value = standard.takeIf { accepted }?.toDoubleOrNull()
    // Signed zero is an ordinary non-negative money amount.
    return value?.takeIf { it.isFinite() && it >= 0.0 }
}

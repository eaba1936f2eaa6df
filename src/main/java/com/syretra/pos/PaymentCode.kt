/*
 * Picks the wallet for a scanned payment code from its digits.
 */
package com.syretra.pos

fun paymentMethodForCode(code: String): String? = when {
    code.matches(Regex("1[0-5][0-9]{16}")) -> "wechat"
    code.matches(Regex("(2[5-9]|30)[0-9]{14,22}")) -> "alipay"
    else -> null
}

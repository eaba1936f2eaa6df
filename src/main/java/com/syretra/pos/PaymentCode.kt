package com.syretra.pos

fun paymentMethodForCode(code: String): String? = when {
    code.matches(Regex("")) -> "wechat"
    code.matches(Regex("")) -> "alipay"
    else -> null
}

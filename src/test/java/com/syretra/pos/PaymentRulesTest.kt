/*
 * Table-driven checks of three pure functions: money parsing, payment-code classification and the
 * ESC/POS receipt text; each assertion carries the input as its message, so a failure names its
 * case.
 */
package com.syretra.pos

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaymentRulesTest {
    /**
     * Full-width digits and comma, a trailing zero-width space and Arabic-Indic digits all parse;
     * a sign, an exponent, NaN, Infinity, a second dot, empty text, a bare trailing comma or a
     * comma before three digits give null.
     */
    @Test fun moneyInputAcceptsPlainDecimalsOfAnyScriptOnly() {
        mapOf("１２，５" to 12.5, " 3.50\u200B" to 3.5, ".5" to 0.5, "٣٫٥" to 3.5, "7," to null, "12,345" to null,
            "-1" to null, "1e3" to null, "NaN" to null, "Infinity" to null, "1.2.3" to null, "" to null)
            .forEach { (text, value) -> assertEquals(text, value, parseMoneyInput(text)) }
    }

    @Test fun paymentCodesFollowWechatAndAlipayPrefixesAndLengths() {
        fun code(prefix: String, digits: Int) = prefix + "7".repeat(digits)
        // code("10", 16) is 18 characters and wechat, while 17 or 19 fail; alipay takes 16 and 24
        // characters with prefixes 25 to 30, while 15 or 25 characters, prefixes 16, 24 and 31, or
        // a letter give null.
        mapOf(code("10", 16) to "wechat", code("15", 16) to "wechat", code("16", 16) to null, code("13", 15) to null,
            code("13", 17) to null, code("25", 14) to "alipay", code("30", 22) to "alipay", code("24", 14) to null,
            code("31", 14) to null, code("28", 13) to null, code("28", 23) to null, code("13", 15) + "a" to null)
            .forEach { (code, method) -> assertEquals(code, method, paymentMethodForCode(code)) }
    }

    @Test fun receiptShowsMemberAndCodePayLabelButNoDiscountLinesWithoutDiscount() {
        for ((method, label) in listOf("wechat" to "微信", "alipay" to "支付宝")) {
            val order = JSONObject("""{"id":7,"created_at":"2024-01-02 03:04:05","items":[{"name":"可乐","qty":3,"price":2.5}],
                "total":7.5,"discount":0,"payable":7.5,"received":7.5,"change":0,"pay_method":"$method","member_phone":"13800000000"}""")
            // Decoded as GBK so the Chinese lines can be found as substrings among the printer
            // control bytes.
            val text = String(Printer.buildEscPos(order), charset("GBK"))
            for (line in listOf("单号: 7", "时间: 2024-01-02 03:04:05", "会员: 13800000000", "可乐\n  ￥2.50 x 3 = 7.50",
                "合计: 7.50", "支付方式: $label", "实收: 7.50", "找零: 0.00")) assertTrue(line, line in text)
            // Discount 0 prints no discount or payable line, and the order has no cashier field to
            // print.
            assertFalse("优惠" in text || "应付" in text || "收银员" in text)
        }
    }
}

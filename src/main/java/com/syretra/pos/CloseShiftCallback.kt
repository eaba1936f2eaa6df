/*
 * Handles the result of closing a shift. On success, it reads the shift figures from the JSON
 * response and builds a multi-line settlement summary, which it shows in a dialog. It then
 * announces completion and has the activity reload the shift panels and the stats. On failure, it
 * passes the error to the activity's handler with a close-failed message.
 */
package com.syretra.pos

import android.app.AlertDialog
import android.widget.LinearLayout
import org.json.JSONObject

internal class CloseShiftCallback(
    private val activity: MainActivity,
    private val statusBox: LinearLayout,
    private val btnRow: LinearLayout,
    private val historyBox: LinearLayout,
) : (Result<Any>) -> Unit {
    override fun invoke(result: Result<Any>) {
        val json = result.getOrNull() as? JSONObject
        if (result.isSuccess) {
            json!!
            // Figures come from a nested "shift" object when the response has one, and from the
            // top level of the response otherwise.
            val shift = json.optJSONObject("shift") ?: json
            val msg = StringBuilder()
            msg.appendLine("本班单数: ${shift.optInt("order_count")} 单")
            msg.appendLine("本班总额: ${activity.money(shift.optDouble("total"))}")
            val byMethod = shift.optJSONObject("by_method")
            // Payment-method lines appear only when by_method exists. Cash, wechat and alipay then
            // each get a line, and a missing code shows as 0.0.
            if (byMethod != null) {
                for ((code, label) in listOf("cash" to "现金收款", "wechat" to "微信收款", "alipay" to "支付宝收款"))
                    msg.appendLine("$label: ${activity.money(byMethod.optDouble(code, 0.0))}")
            }
            msg.appendLine("备用金: ${activity.money(shift.optDouble("opening_float"))}")
            msg.appendLine("本班退款: ${activity.money(shift.optDouble("refund_total"))}")
            msg.appendLine("现金应有额(备用金+现金收款-现金退款): ${activity.money(shift.optDouble("expected_cash"))}")
            AlertDialog.Builder(activity).setTitle("结算单")
                .setMessage(msg.toString())
                .setPositiveButton("知道了", null)
                .show()
            activity.speak("结班完成")
            // AlertDialog.show() returns at once, so the panels reload while the summary dialog is
            // still open.
            activity.loadShift(statusBox, btnRow, historyBox)
            activity.refreshStats()
        }
        if (result.isFailure) activity.handleError(result.exceptionOrNull()!!, "结班失败")
    }
}

/*
 * Builds the shift screen from a loaded shift response: status rows and buttons depend on whether
 * a current shift exists, then past shifts are listed. Each button's action carries the same three
 * containers back to the activity, and failures go only to handleError.
 */
package com.syretra.pos

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

internal class ShiftLoadCallback(private val statusBox: LinearLayout, private val btnRow: LinearLayout, private val historyBox: LinearLayout, private val activity: MainActivity) : (kotlin.Result<Any?>) -> Unit {
    override fun invoke(result: kotlin.Result<Any?>) {
        if (result.isSuccess) {
            val d = result.getOrThrow() as JSONObject
            // All three are emptied first, so each reload replaces the screen rather than adding
            // to it.
            statusBox.removeAllViews()
            btnRow.removeAllViews()
            historyBox.removeAllViews()
            val cur = d.optJSONObject("current")
            // A missing or non-object current means no open shift, so status reads not opened and
            // the primary button opens one.
            if (cur == null) {
                statusBox.addView(activity.reportLine("状态", "未开班"))
                btnRow.addView(activity.makeButton("开班", MainActivity.BtnStyle.PRIMARY, OpenShiftAction(activity, statusBox, btnRow, historyBox)), activity.lp(activity.dp(140), activity.dp(48)))
            } else {
                statusBox.addView(activity.reportLine("状态", "已开班"))
                // Start time uses opened_at, then start_time, then an empty string.
                statusBox.addView(activity.reportLine("开班时间", cur.optString("opened_at", cur.optString("start_time", ""))))
                statusBox.addView(activity.reportLine("备用金", activity.money(cur.optDouble("opening_float"))))
                // Stats are optional; without them only status, start time and opening float
                // appear.
                cur.optJSONObject("stats")?.let { st ->
                    statusBox.addView(activity.reportLine("本班单数", "${st.optInt("order_count")} 单"))
                    statusBox.addView(activity.reportLine("本班净额", activity.money(st.optDouble("total"))))
                    statusBox.addView(activity.reportLine("本班退款", activity.money(st.optDouble("refund_total"))))
                    statusBox.addView(activity.reportLine("现金应有", activity.money(st.optDouble("expected_cash"))))
                    st.optJSONObject("by_method")?.let { bm ->
                        for ((k, label) in listOf("cash" to "现金收款", "wechat" to "微信收款", "alipay" to "支付宝收款")) {
                            // Only methods with a positive amount get a row, so a zero or missing
                            // wechat amount is omitted.
                            val amt = bm.optDouble(k, 0.0)
                            if (amt > 0) statusBox.addView(activity.reportLine(label, activity.money(amt)))
                        }
                    }
                }
                btnRow.addView(activity.makeButton("结班", MainActivity.BtnStyle.DANGER, CloseShiftAction(activity, statusBox, btnRow, historyBox)), activity.lp(activity.dp(140), activity.dp(48)))
            }
            // A 12dp spacer sits between the open or close button and the refresh button, which is
            // added in both cases.
            btnRow.addView(View(activity), activity.lp(activity.dp(12), 1))
            btnRow.addView(activity.makeButton("刷新", action = RefreshShiftAction(activity, statusBox, btnRow, historyBox)), activity.lp(activity.dp(120), activity.dp(48)))
            // History rows
            val shifts = d.optJSONArray("shifts") ?: JSONArray()
            // A missing shifts array counts as empty and gets the muted placeholder row.
            if (shifts.length() == 0) {
                historyBox.addView(TextView(activity).apply { text = "暂无历史班次"; setTextColor(CLR_MUTED) }, activity.lp(-1, -2))
            }
            for (i in 0 until shifts.length()) {
                val s = shifts.getJSONObject(i)
                // Missing times become empty strings, so a shift without closed_at shows nothing
                // after the arrow.
                val opened = s.optString("opened_at", "")
                val closed = s.optString("closed_at", "")
                historyBox.addView(TextView(activity).apply {
                    text = "$opened → $closed   单数 ${s.optInt("order_count")} · 总额 ${activity.money(s.optDouble("total"))} · 现金应有 ${activity.money(s.optDouble("expected_cash"))}"
                    textSize = 14f
                    setPadding(0, activity.dp(3), 0, activity.dp(3))
                }, activity.lp(-1, -2))
            }
        }
        result.exceptionOrNull()?.let { activity.handleError(it, "加载班次失败") }
    }
}

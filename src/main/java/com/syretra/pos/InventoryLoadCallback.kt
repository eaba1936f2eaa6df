/*
 * Renders the inventory response: a summary of slow item count and tied-up stock value, then one
 * row per item flagged slow, or a muted placeholder when none are.
 */
package com.syretra.pos

import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

internal class InventoryLoadCallback(private val summaryView: TextView, private val activity: MainActivity, private val slowBox: LinearLayout) : (kotlin.Result<Any?>) -> Unit {
    override fun invoke(result: kotlin.Result<Any?>) {
        if (result.isSuccess) {
            val d = result.getOrThrow() as JSONObject
            summaryView.setText("积压商品 " + d.optInt("slow_count") + " 种 · 库存占压资金 " + activity.money(d.optDouble("total_stock_value")) + "(" + activity.reportDays + "天未售出为积压)")
            // Cleared first so a repeated load replaces the rows instead of appending to them.
            slowBox.removeAllViews()
            val items = d.getJSONArray("items")
            var shown = 0
            for (i in 0 until items.length()) {
                val p = items.getJSONObject(i)
                if (!p.optBoolean("slow", false)) continue
                // A missing slow key counts as not slow, so the placeholder shows both for an
                // empty array and for one with no slow items; the last-sold text needs both dates
                // present.
                shown++
                val tail = if (!p.isNull("last_sold") && !p.isNull("days_since_sold"))
                    "最近售出: " + p.optString("last_sold") + "(距今 " + p.optInt("days_since_sold") + " 天)"
                 else "从未售出"
                slowBox.addView(TextView(activity).apply {
                    text = p.optString("name") + "   库存: " + p.optInt("stock") +
                        "   占压: " + activity.money(p.optDouble("stock_value")) + "   " + tail
                    textSize = 14f
                    setPadding(0, activity.dp(3), 0, activity.dp(3))
                }, activity.lp(-1, -2))
            }
            if (shown == 0) {
                slowBox.addView(TextView(activity).apply {
                    text = "没有积压商品"
                    setTextColor(CLR_MUTED)
                }, activity.lp(-1, -2))
            }
        }
        // A failed result skips the rendering above and only goes to handleError.
        result.exceptionOrNull()?.let { activity.handleError(it) }
    }
}

/*
 * Renders the report statistics. On success, it rebuilds the stats box with seven labelled lines
 * covering today's, this month's and cumulative figures. It then rebuilds the low-stock box with
 * one danger-coloured row per product, or a muted placeholder when there are none. Failures go to
 * the activity's error handler with no custom message.
 */
package com.syretra.pos

import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

internal class ReportsStatsCallback(
    private val statsBox: LinearLayout,
    private val activity: MainActivity,
    private val lowBox: LinearLayout,
) : (Result<Any>) -> Unit {
    override fun invoke(result: Result<Any>) {
        val json = result.getOrNull() as? JSONObject
        if (result.isSuccess) {
            json!!
            // Each box is cleared before it is filled, so a repeated callback replaces the rows
            // instead of appending to them.
            statsBox.removeAllViews()
            statsBox.addView(activity.reportLine("今日销售额", activity.money(json.optDouble("total_amount"))))
            // Today's profit falls back to total_profit when today_profit is absent. If both keys
            // are missing, optDouble yields NaN.
            statsBox.addView(activity.reportLine("今日利润", activity.money(json.optDouble("today_profit", json.optDouble("total_profit")))))
            statsBox.addView(activity.reportLine("今日单数", "${json.optInt("order_count")} 单"))
            statsBox.addView(activity.reportLine("本月利润", activity.money(json.optDouble("month_profit"))))
            statsBox.addView(activity.reportLine("累计销售额", activity.money(json.optDouble("all_amount"))))
            statsBox.addView(activity.reportLine("累计毛利", activity.money(json.optDouble("all_profit"))))
            statsBox.addView(activity.reportLine("累计单数", "${json.optInt("all_orders")} 单"))

            lowBox.removeAllViews()
            // optJSONArray returns null for a missing low_stock key, so a missing key and an empty
            // array both show the placeholder.
            val arr = json.optJSONArray("low_stock")
            if (arr == null || arr.length() == 0) {
                lowBox.addView(TextView(activity).apply { text = "没有低库存商品"; setTextColor(CLR_MUTED) }, activity.lp(-1, -2))
            } else {
                for (i in 0 until arr.length()) {
                    val it = arr.getJSONObject(i)
                    lowBox.addView(TextView(activity).apply {
                        // Each row shows the product name, its current stock and its threshold,
                        // for example stock 2 against threshold 5.
                        text = "${it.optString("name")}   库存: ${it.optInt("stock")} / 阈值: ${it.optInt("low_stock")}"
                        textSize = 14f; setTextColor(CLR_DANGER); setPadding(0, activity.dp(3), 0, activity.dp(3))
                    }, activity.lp(-1, -2))
                }
            }
        }
        if (result.isFailure) activity.handleError(result.exceptionOrNull()!!)
    }
}

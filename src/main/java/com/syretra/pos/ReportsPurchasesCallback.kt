/*
 * Fills the purchase-history box from a report response. On success, it clears the box and adds
 * one text row per purchase, or a muted placeholder when the list is empty. On failure, it hands
 * the error to the activity with no custom message.
 */
package com.syretra.pos

import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

internal class ReportsPurchasesCallback(
    private val purBox: LinearLayout,
    private val activity: MainActivity,
) : (Result<Any>) -> Unit {
    override fun invoke(result: Result<Any>) {
        val json = result.getOrNull() as? JSONObject
        if (result.isSuccess) {
            json!!
            purBox.removeAllViews()
            // getJSONArray requires the purchases key. Unlike optJSONArray, it throws
            // JSONException when the key is absent.
            val arr = json.getJSONArray("purchases")
            if (arr.length() == 0) purBox.addView(TextView(activity).apply { text = "暂无进货记录"; setTextColor(CLR_MUTED) }, activity.lp(-1, -2))
            // At most 20 rows are shown. With 35 purchases, only entries 0 to 19 appear.
            for (i in 0 until minOf(arr.length(), 20)) {
                val item = arr.getJSONObject(i)
                // The note suffix is added only for a non-empty note, so rows without one end at
                // the created_at timestamp.
                val note = item.optString("note", "").let { if (it.isEmpty()) "" else "   备注: $it" }
                purBox.addView(TextView(activity).apply {
                    text = "${item.optString("product_name")} x${item.optInt("qty")}" +
                        " @ ${activity.money(item.optDouble("cost_price"))} = ${activity.money(item.optDouble("total"))}" +
                        "   ${item.optString("created_at")}$note"
                    textSize = 14f; setPadding(0, activity.dp(3), 0, activity.dp(3))
                }, activity.lp(-1, -2))
            }
        }
        if (result.isFailure) activity.handleError(result.exceptionOrNull()!!)
    }
}

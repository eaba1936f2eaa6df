/*
 * Renders the server's held orders into the dialog's list container. Each load clears the
 * container and then adds one row per hold, showing a summary plus take and delete buttons. Taking
 * a hold goes to HoldTakeAction with the hold id and dialog. Deleting asks for confirmation and
 * posts the id to the delete endpoint. After a successful delete it calls showHoldsDialogLoad with
 * the same container, activity and dialog. Load and delete failures go to the activity's error
 * handler with their own labels.
 */
package com.syretra.pos

import android.app.AlertDialog
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/** showHoldsDialog 中: 渲染挂单列表 */
internal class HoldsLoadHandler(
    private val listBox: LinearLayout,
    private val activity: MainActivity,
    private val dialog: AlertDialog,
) : (Result<JSONObject>) -> Unit {
    override fun invoke(res: Result<JSONObject>) {
        res.onSuccess { d ->
            listBox.removeAllViews()
            // A missing holds array is treated as empty, so the placeholder row is shown.
            val arr = d.optJSONArray("holds") ?: JSONArray()
            // Only the placeholder is added here; with zero entries the loop below adds nothing.
            if (arr.length() == 0) {
                listBox.addView(
                    TextView(activity).apply {
                        text = "暂无挂单"; setTextColor(CLR_MUTED)
                        setPadding(activity.dp(20), activity.dp(8), activity.dp(20), activity.dp(8))
                    },
                    activity.lp(-1, -2)
                )
            }
            for (i in 0 until arr.length()) {
                val hold = arr.getJSONObject(i)
                val holdId = hold.optInt("id")
                val items = hold.optJSONArray("items")
                // Counts item entries, not quantities; a hold without an items array shows 0
                // kinds.
                val kinds = items?.length() ?: 0
                var total = 0.0
                // Sums price times qty for each item. For example, items {price 2.5, qty 2} and
                // {price 1, qty 3} give a total of 8.0.
                items?.let { for (j in 0 until it.length()) { val item = it.getJSONObject(j); total += item.optDouble("price") * item.optInt("qty") } }
                val row = activity.hLayout().apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(activity.dp(20), activity.dp(4), activity.dp(20), activity.dp(4))
                }
                // A missing or empty name falls back to a label with the id; hold id 7 shows as 挂单
                // #7.
                val nameStr = hold.optString("name", "").ifEmpty { "挂单 #$holdId" }
                row.addView(TextView(activity).apply {
                    text = "$nameStr   $kinds 种 · ${activity.money(total)}   ${hold.optString("created_at")}"
                    textSize = 15f; setTextColor(CLR_TEXT)
                }, activity.lp(0, -2, 1f))

                // 取单
                row.addView(activity.makeButton("取单", MainActivity.BtnStyle.PRIMARY, HoldTakeAction(activity, holdId, dialog)),
                    activity.lp(-2, activity.dp(40)))
                // 删除
                row.addView(activity.makeButton("删除", MainActivity.BtnStyle.DANGER) {
                    AlertDialog.Builder(activity)
                        .setTitle("删除挂单")
                        .setMessage("确定删除「$nameStr」吗?")
                        .setPositiveButton("删除") { _, _ ->
                            Api.request("POST", "/api/holds/delete", JSONObject().put("id", holdId)) { deleted ->
                                deleted.onSuccess { showHoldsDialogLoad(listBox, activity, dialog) }
                                // On failure the list is left as it is and the error is reported.
                                deleted.onFailure { activity.handleError(it, "删除失败") }
                            }
                        }
                        .setNegativeButton("取消", null).show()
                }, activity.lp(-2, activity.dp(40)))

                listBox.addView(row, activity.lp(-1, -2))
            }
        }
        res.onFailure { activity.handleError(it, "加载挂单失败") }
    }
}

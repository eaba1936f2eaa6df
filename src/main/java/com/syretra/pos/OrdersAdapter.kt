/*
 * Shows order JSON objects as list rows, each with a summary and a refund button, and registers a
 * refund with the server once the user confirms. getView builds a row layout only when no row is
 * recycled, then fills it on every bind. A confirmed refund posts to /api/orders/refund, marks the
 * shared order object as refunded and redraws through adapterRef. That Ref must therefore hold
 * this adapter before any refund completes.
 */
package com.syretra.pos

import android.app.AlertDialog
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import kotlin.jvm.internal.Ref

import org.json.JSONObject

internal class OrdersAdapter(
    private val orders: List<JSONObject>,
    private val mainActivity: MainActivity,
    private val adapterRef: Ref.ObjectRef<BaseAdapter>
) : BaseAdapter() {
    override fun getCount(): Int = orders.size
    override fun getItem(position: Int): JSONObject = orders[position]
    /**
     * optInt gives 0 when an order has no id, so all such rows share id 0.
     */
    override fun getItemId(position: Int): Long = orders[position].optInt("id").toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val order = orders[position]
        val refunded = order.optBoolean("refunded", false)
        val items = order.optJSONArray("items")
        // Produces text such as "Milk x2, Bread x1". Each item needs name and qty, or getString
        // and getInt throw.
        val itemsText = StringBuilder()
        if (items != null) {
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                if (i > 0) itemsText.append(", ")
                itemsText.append(item.getString("name") + " x" + item.getInt("qty"))
            }
        }
        // A recycled row is reused as it is, so it must keep the child order built below: the text
        // column at index 0 holding three TextViews, and the button at index 1.
        val v = convertView as? LinearLayout ?: mainActivity.hLayout().also { row ->
            row.gravity = Gravity.CENTER_VERTICAL
            row.addView(mainActivity.vLayout().also { col ->
                col.setPadding(0, mainActivity.dp(6), 0, mainActivity.dp(6))
                col.addView(TextView(mainActivity).also { it.textSize = 15f; it.setTypeface(null, Typeface.BOLD) }, mainActivity.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                col.addView(TextView(mainActivity).also { it.textSize = 13f }, mainActivity.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                col.addView(TextView(mainActivity).also { it.textSize = 13f; it.setTextColor(CLR_MUTED) }, mainActivity.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }, mainActivity.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // This click handler is empty; the real listener is set on every bind further down.
            row.addView(mainActivity.makeButton("退款", MainActivity.BtnStyle.DANGER) {}, mainActivity.lp(ViewGroup.LayoutParams.WRAP_CONTENT, mainActivity.dp(44)))
        }
        val col = v.getChildAt(0) as LinearLayout
        // Refunded orders are dimmed to half opacity.
        col.alpha = if (refunded) 0.5f else 1f
        (col.getChildAt(0) as TextView).apply {
            text = "单号 #${order.optInt("id")}    ${order.optString("created_at")}${if (refunded) "    [已退款]" else ""}"
            setTextColor(if (refunded) CLR_MUTED else CLR_TEXT)
        }
        (col.getChildAt(1) as TextView).text = "明细: $itemsText"
        val discount = order.optDouble("discount", 0.0)
        val extras = StringBuilder()
        // Without a payable field, the amount due falls back to total minus discount. For example,
        // a total of 50 with a discount of 5 shows 45.
        if (discount > 0) extras.append("   优惠: " + mainActivity.money(discount) + "   应付: " + mainActivity.money(order.optDouble("payable", order.optDouble("total") - discount)))
        val memberPhone = order.optString("member_phone", "")
        if (memberPhone.isNotEmpty()) extras.append("   会员: $memberPhone")
        val cashier = order.optString("cashier", "")
        if (cashier.isNotEmpty()) extras.append("   收银员: $cashier")
        (col.getChildAt(2) as TextView).text = "合计: " + mainActivity.money(order.optDouble("total")) +
            "   实收: " + mainActivity.money(order.optDouble("received")) +
            "   找零: " + mainActivity.money(order.optDouble("change")) +
            "   " + mainActivity.payMethodLabel(order.optString("pay_method", "cash")) + extras
        val btn = v.getChildAt(1) as Button
        btn.text = if (refunded) "已退" else "退款"
        // Refunded rows get a disabled button, and the listener also returns early, using the
        // refunded value read at bind time.
        btn.isEnabled = !refunded
        btn.setOnClickListener {
            if (refunded) return@setOnClickListener
            // The dialog shows payable, or total when payable is absent, and funds_returned is
            // sent as true only from the confirm button.
            AlertDialog.Builder(mainActivity).setTitle("登记已退款的退货").setMessage(
                "订单 #${order.optInt("id")}，应退 " + mainActivity.money(order.optDouble("payable", order.optDouble("total"))) + "。\n" +
                "请先按原支付方式将款项退还顾客，并核实退款成功。本系统不会自动退钱。"
            ).setPositiveButton("已退还款项，登记") { _, _ ->
                Api.request("POST", "/api/orders/refund", JSONObject().put("order_id", order.optInt("id")).put("funds_returned", true)) { result ->
                    result.onSuccess {
                        mainActivity.toast("退货已登记，库存已恢复"); mainActivity.speak("退货已登记")
                        // Setting refunded on the shared JSONObject makes the next bind draw this
                        // row as refunded; notifyDataSetChanged triggers that bind, and then
                        // products and stats are reloaded.
                        order.put("refunded", true); adapterRef.element!!.notifyDataSetChanged(); mainActivity.loadProducts(); mainActivity.refreshStats()
                    }
                    result.onFailure { mainActivity.handleError(it, "退款失败") }
                }
            }.setNegativeButton("取消", null).show()
        }
        return v
    }
}

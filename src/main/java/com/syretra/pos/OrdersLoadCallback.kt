/*
 * Replaces the shared orders list with the response's "orders" array and asks the adapter in
 * adapterRef to redraw, or reports a failure through the activity.
 */
package com.syretra.pos

import android.widget.BaseAdapter

import kotlin.jvm.internal.Ref

import org.json.JSONObject

internal class OrdersLoadCallback(
    private val orders: MutableList<JSONObject>,
    private val adapterRef: Ref.ObjectRef<BaseAdapter>,
    private val activity: MainActivity
) : (Result<JSONObject>) -> Unit {
    override fun invoke(result: Result<JSONObject>) {
        result.onSuccess { response ->
            orders.clear()
            val list = response.getJSONArray("orders")
            for (i in 0 until list.length()) {
                orders.add(list.getJSONObject(i))
            }
            adapterRef.element!!.notifyDataSetChanged()
        }
        result.onFailure { activity.handleError(it, "加载订单失败") }
    }
}

package com.syretra.pos

import org.json.JSONObject

/**
 * editsAtRequest is the productEditsVersion taken when this request was sent.
 */
internal class ProductsLoadCallback(private val editsAtRequest: Int, private val activity: MainActivity, private val onDone: (() -> Unit)?) : (kotlin.Result<Any?>) -> Unit {
    override fun invoke(result: kotlin.Result<Any?>) {
        if (result.isSuccess) {
            val data = result.getOrThrow() as JSONObject
            if (editsAtRequest != activity.productEditsVersion) {
                // Stale response (a product edit happened while it was in flight):
                // don't apply it, refetch instead.
                activity.loadProducts(onDone)
            } else {
                val arr = data.getJSONArray("products")
                // Cache the raw product list in the preferences.
                activity.prefs.edit().putString("products_cache", arr.toString()).apply()
                val parsed = (0 until arr.length()).map { activity.parseProduct(arr.getJSONObject(it)) }
                // Only bump productsVersion when the list actually changed.
                if (parsed != activity.products) {
                    activity.products.clear()
                    activity.products.addAll(parsed)
                    activity.productsVersion++
                }
                // The filters are reapplied on every fresh response, whether or not the list
                // changed.
                activity.applyProductFilter()
                activity.applyMgmtFilter()
                onDone?.invoke()
            }
        }
        // onDone is never invoked on failure.
        result.exceptionOrNull()?.let { activity.handleError(it, "加载商品失败") }
    }
}

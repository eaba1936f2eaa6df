/*
 * One cart line; toJson writes the keys that setCart in MainActivity reads back.
 */
package com.syretra.pos

import org.json.JSONObject

data class CartItem(val productId: Int, val name: String, val barcode: String, val price: Double, var qty: Int) {
    fun toJson(): JSONObject = JSONObject().put("product_id", productId).put("name", name)
        .put("barcode", barcode).put("price", price).put("qty", qty)
}

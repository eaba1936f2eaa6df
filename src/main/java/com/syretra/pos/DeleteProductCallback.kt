/*
 * On a successful product delete, shows a deleted toast and reloads the product list. On failure,
 * reports the error with a delete-failed message.
 */
package com.syretra.pos

import org.json.JSONObject

internal class DeleteProductCallback(private val activity: MainActivity) : (Result<Any>) -> Unit {
    override fun invoke(result: Result<Any>) {
        if (result.isSuccess) {
            result.getOrNull() as JSONObject
            activity.toast("已删除")
            activity.loadProducts()
        }
        if (result.isFailure) activity.handleError(result.exceptionOrNull()!!, "删除失败")
    }
}

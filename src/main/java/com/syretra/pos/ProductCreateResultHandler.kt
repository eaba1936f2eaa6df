package com.syretra.pos

import org.json.JSONObject

/** showProductDialog 中创建商品按钮: 后端创建结果 */
internal class ProductCreateResultHandler(
    private val afterCreate: (Product) -> Unit,
    private val activity: MainActivity,
) : (Result<JSONObject>) -> Unit {
    override fun invoke(res: Result<JSONObject>) {
        // On failure, afterCreate never runs and the error is shown.
        res.onSuccess { d ->
            afterCreate(activity.parseProduct(d.getJSONObject("product")))
        }.onFailure { activity.handleError(it, "添加后查询失败") }
    }
}

/*
 * Handles the response to updating a product. The save button is re-enabled in every case. On
 * success it caches the returned product, confirms, closes the dialog and reloads the product
 * list. On failure the dialog stays open and the error goes to handleError.
 */
package com.syretra.pos

import android.app.AlertDialog
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** showProductDialog 的回调类。 */
class ShowProductDialogUpdateCallback(
    private val dlg: Ref.ObjectRef<AlertDialog?>,
    private val activity: MainActivity,
) : (Result<JSONObject>) -> Unit {

        override fun invoke(result: Result<JSONObject>) {
            dlg.element!!.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
            result.onSuccess { obj ->
                val p = obj.getJSONObject("product")
                activity.cacheSavedProduct(p)
                activity.toast("商品已更新")
                dlg.element!!.dismiss()
                activity.loadProducts()
            }.onFailure { activity.handleError(it, "更新失败") }
        }
    }

/*
 * Handles the response to creating a product from the product dialog. On success it caches the
 * product, closes the dialog, and refreshes the product list and, when shown, the dictionary
 * search. When autoAddToCart or autoAddToPurchase is set, it passes the new product to
 * ProductAfterCreateHandler. If the response lacks the product, it fetches it by barcode first.
 * dlg is a shared holder that must hold the dialog before this callback runs.
 */
package com.syretra.pos

import android.app.AlertDialog
import android.view.View
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** showProductDialog 的回调类。 */
class ShowProductDialogAddCallback(
    private val dlg: Ref.ObjectRef<AlertDialog?>,
    private val activity: MainActivity,
    private val autoAddToCart: Boolean,
    private val autoAddToPurchase: Boolean,
    private val barcode: String,
) : (Result<JSONObject>) -> Unit {
        override fun invoke(result: Result<JSONObject>) {
            // The save button is re-enabled before the result is examined, so after either success
            // or failure the user can press it again.
            dlg.element!!.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
            result.onSuccess { obj ->
                val p = obj.optJSONObject("product")
                if (p != null) activity.cacheSavedProduct(p)
                activity.toast("商品已添加")
                dlg.element!!.dismiss()
                activity.loadProducts()
                val keyword = activity.mgmtSearch?.text?.toString()?.trim().orEmpty()
                // The dictionary is reloaded only on the products tab, with a non-empty search
                // keyword and the dictionary section visible.
                if (activity.currentTab == MainActivity.Tab.PRODUCTS && keyword.isNotEmpty() && activity.dictSection?.visibility == View.VISIBLE) {
                    activity.loadDict(keyword)
                }
                if (autoAddToCart || autoAddToPurchase) {
                    val afterCreate =
                        ProductAfterCreateHandler(
                            autoAddToPurchase,
                            activity,
                        )
                    // The returned product is used directly when present. Otherwise a GET by
                    // barcode goes through ProductCreateResultHandler, which is handed the same
                    // afterCreate.
                    val productObj = obj.optJSONObject("product")
                    if (productObj != null) {
                        afterCreate(activity.parseProduct(productObj))
                    } else {
                        Api.request(
                            "GET", "/api/products/barcode/$barcode", null, onDone = ProductCreateResultHandler(
                                afterCreate,
                                activity
                            )
                        )
                    }
                }
            }.onFailure(
                { activity.handleError(it, "添加失败") }
            )
        }
    }

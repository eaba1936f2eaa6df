/*
 * Handles the result of an online barcode lookup for the product dialog. It logs the outcome, then
 * ignores the result if the barcode field has changed or the dialog is gone. Otherwise it picks a
 * notice from three cases: the name still needs Chinese, a usable Chinese name was found, or
 * nothing was recognised. The cloud name is normalised by ChineseProductNames before it is tested
 * and filled.
 */
package com.syretra.pos

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

/** showProductDialog 的回调类。 */
class LookupNameOnlineCallback(
    private val activity: MainActivity,
    private val code: String,
    private val box: LinearLayout,
    private val etBarcode: EditText,
    private val lookupNotice: TextView,
    private val nameBeforeLookup: String,
    private val etName: EditText,
    private val etPrice: EditText,
) : (Result<JSONObject>) -> Unit {

        override fun invoke(result: Result<JSONObject>) {
            activity.debugEvent(
                "online_lookup_result",
                JSONObject()
                    .put("barcode", code)
                    .put("found", result.getOrNull()?.optBoolean("found") ?: false)
                    .put("name", result.getOrNull()?.optString("name") ?: "")
                    .put("error", result.exceptionOrNull()?.message ?: ""),
                box
            )
            // Same stale-result guard as the local lookup, so a late response cannot overwrite
            // fields for a different barcode.
            if (etBarcode.text.toString().trim() != code ||
                !lookupNotice.isAttachedToWindow
            ) return
            result.onSuccess { obj ->
                val cloudName = ChineseProductNames.normalize(obj.optString("name"))
                // needs_chinese is checked first, so such a record never fills the name, even when
                // found is true.
                if (obj.optBoolean("needs_chinese")) {
                    lookupNotice.text = "条码已收录，中文名称正在补充，请填写商品中文名"
                } else if (obj.optBoolean("found") &&
                    ChineseProductNames.isChinese(cloudName) &&
                    cloudName.isNotBlank()
                ) {
                    // A found record whose normalised name is not Chinese falls through to the
                    // last branch and is treated as unrecognised.
                    MainActivity.fillRecognizedName(etName, etBarcode, etPrice, cloudName, nameBeforeLookup)
                    lookupNotice.text = "已识别：$cloudName，请确认售价和库存"
                } else {
                    lookupNotice.text = "暂未识别，可能未收录或查询额度不足，可手动填写名称"
                }
            }
            if (result.exceptionOrNull() != null) {
                lookupNotice.text = "在线查询失败，可手动填写名称"
            }
        }
    }

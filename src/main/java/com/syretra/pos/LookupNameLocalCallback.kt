/*
 * Handles the result of a local barcode lookup for the product dialog. It first logs a debug event
 * with the outcome and the elapsed time. If the dialog still shows the same barcode, it fills the
 * name field and sets a notice. Names go in through MainActivity.fillRecognizedName, which is also
 * given the name the field held before the lookup. Success and failure are handled in separate
 * steps, and a failure changes only the notice.
 */
package com.syretra.pos

import android.os.SystemClock
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

/** showProductDialog 的回调类。 */
class LookupNameLocalCallback(
    private val activity: MainActivity,
    private val code: String,
    private val lookupStarted: Long,
    private val box: LinearLayout,
    private val etBarcode: EditText,
    private val lookupNotice: TextView,
    private val nameBeforeLookup: String,
    private val etName: EditText,
    private val etPrice: EditText,
) : (Result<LocalBarcodeHit?>) -> Unit {

        override fun invoke(result: Result<LocalBarcodeHit?>) {
            // Logging runs before the check that the result is still current, so every result is
            // recorded even after the user has moved on. elapsed_ms is measured from lookupStarted
            // on the same elapsedRealtime clock: a lookup started at 10000 that answers at 10350
            // logs 350.
            activity.debugEvent(
                "local_lookup_result",
                JSONObject()
                    .put("barcode", code)
                    .put("found", result.getOrNull() != null)
                    .put("needs_chinese", result.getOrNull()?.needsChinese ?: false)
                    .put("name", result.getOrNull()?.name ?: "")
                    .put("error", result.exceptionOrNull()?.message ?: "")
                    .put("elapsed_ms", SystemClock.elapsedRealtime() - lookupStarted),
                box
            )
            // Drops the result if the barcode field no longer holds code after trimming, or if the
            // notice view has left the window. This stops a slow answer for an earlier barcode
            // from overwriting a newer entry or touching a closed dialog.
            if (etBarcode.text.toString().trim() != code ||
                !lookupNotice.isAttachedToWindow
            ) return
            result.onSuccess { hit ->
                if (hit != null && hit.needsChinese) {
                    // A record that still needs a Chinese name may carry a partial name, and only
                    // a non-blank one is filled in; otherwise the name field keeps what the user
                    // had.
                    if (!hit.name.isNullOrBlank()) {
                        MainActivity.fillRecognizedName(etName, etBarcode, etPrice, hit.name, nameBeforeLookup)
                    }
                    lookupNotice.text = if (!hit.name.isNullOrBlank()) {
                        "已显示原记录的中文部分，完整中文名正在补充，请核对"
                    } else {
                        "条码已收录，中文名称正在补充，请填写商品中文名"
                    }
                } else if (hit != null) {
                    MainActivity.fillRecognizedName(
                        etName,
                        etBarcode,
                        etPrice,
                        hit.name,
                        nameBeforeLookup,
                    )
                    lookupNotice.text = "本地已识别：${hit.name}，请确认售价和库存"
                } else {
                    lookupNotice.text = "本地库暂未收录此条码，可直接填写名称"
                }
            }
            // On failure onSuccess does nothing, so this step alone sets the notice.
            if (result.exceptionOrNull() != null) {
                lookupNotice.text = "本地商品库读取失败，请点击顶部状态重新下载"
            }
        }
    }

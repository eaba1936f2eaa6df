/*
 * Passes a submission result straight to MainActivity.onPaymentResult with the same shared state.
 * Its behaviour is identical to CheckoutMicropayCallback's, so the two differ only by type.
 */
package com.syretra.pos

import android.app.AlertDialog
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/** 上送结果回调: requestId + box + dlg + activity + paying。 */
internal class CheckoutResultCallback(
    private val paying: Ref.BooleanRef,
    private val box: LinearLayout,
    private val dlg: Ref.ObjectRef<AlertDialog?>,
    private val activity: MainActivity,
    private val requestId: Ref.ObjectRef<String?>,
) : (Result<org.json.JSONObject?>) -> Unit {
    override fun invoke(result: Result<org.json.JSONObject?>) {
        MainActivity.onPaymentResult(paying, box, dlg, activity, requestId, result)
    }
}

/*
 * Forwards a payment request result to MainActivity.onPaymentResult, along with the paying flag,
 * container, dialog box, activity and request id box, all unchanged.
 */
package com.syretra.pos

import android.app.AlertDialog
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class CheckoutMicropayCallback(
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

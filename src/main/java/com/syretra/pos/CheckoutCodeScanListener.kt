/*
 * Handles a scanned payment code during checkout by passing it, with every shared checkout box, to
 * MainActivity.startMicropay. Scans are dropped while cash is the chosen method. They are also
 * dropped when paymentMethodForCode cannot classify the code. The Ref boxes are shared with the
 * rest of the checkout dialog, so the values read here are whatever was stored last.
 */
package com.syretra.pos

import android.app.AlertDialog
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONArray

internal class CheckoutCodeScanListener(
    private val payMethod: Ref.ObjectRef<String?>,
    private val paying: Ref.BooleanRef,
    private val activity: MainActivity,
    private val cartItemsJson: JSONArray,
    private val discount: Ref.DoubleRef,
    private val memberId: Ref.ObjectRef<Int?>,
    private val requestId: Ref.ObjectRef<String?>,
    private val qrStatus: TextView,
    private val box: LinearLayout,
    private val dlg: Ref.ObjectRef<AlertDialog?>,
) : (String, View?) -> Unit {
    override fun invoke(code: String, view: View?) {
        // In cash mode a scan is ignored and nothing is shown.
        if (payMethod.element == "cash") return
        // A null result from paymentMethodForCode ends the scan here without any message.
        if (paymentMethodForCode(code) == null) return
        MainActivity.startMicropay(
            paying, activity, cartItemsJson, discount, memberId, requestId,
            qrStatus, box, dlg, code,
        )
    }
}

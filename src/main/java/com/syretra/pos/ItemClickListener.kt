/*
 * Turns a view click into a call to MainActivity.handleItemClick, along with the payment state
 * captured when the listener was built.
 */
package com.syretra.pos

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

import kotlin.jvm.internal.Ref

import org.json.JSONArray

/**
 * The Ref holders are shared mutable boxes, so values the handler reads or writes stay in step
 * with the creating code. Only total and the views are fixed at construction.
 */
internal class ItemClickListener(
    private val paying: Ref.BooleanRef,
    private val activity: MainActivity,
    private val payMethod: Ref.ObjectRef<String?>,
    private val etReceived: EditText,
    private val cartItemsJson: JSONArray,
    private val memberId: Ref.ObjectRef<Int?>,
    private val discount: Ref.DoubleRef,
    private val requestId: Ref.ObjectRef<String?>,
    private val total: Double,
    private val box: LinearLayout,
    private val dlg: Ref.ObjectRef<AlertDialog?>
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.handleItemClick(paying, activity, payMethod, etReceived, cartItemsJson, memberId, discount, requestId, total, box, dlg, view)
    }
}

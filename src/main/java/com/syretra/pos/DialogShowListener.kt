/*
 * Forwards the dialog's show event, together with every captured form field and flag, to
 * MainActivity.handleDialogShow.
 */
package com.syretra.pos

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import android.widget.LinearLayout

import kotlin.jvm.internal.Ref

/**
 * The dialog is held in a Ref.ObjectRef, a mutable box that the creating code can fill after it
 * builds this listener and before the dialog is shown.
 */
internal class DialogShowListener(
    private val dlg: Ref.ObjectRef<AlertDialog?>,
    private val autoAddToCart: Boolean,
    private val activity: MainActivity,
    private val etBarcode: EditText,
    private val etName: EditText,
    private val etPrice: EditText,
    private val etStock: EditText,
    private val etCost: EditText,
    private val etLow: EditText,
    private val product: Product?,
    private val box: LinearLayout,
    private val more: LinearLayout,
    private val autoAddToPurchase: Boolean
) : DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface) {
        MainActivity.handleDialogShow(dlg, autoAddToCart, activity, etBarcode, etName, etPrice, etStock, etCost, etLow, product, box, more, autoAddToPurchase, dialog)
    }
}

package com.syretra.pos

import android.content.DialogInterface
import android.widget.EditText
import android.widget.LinearLayout

import kotlin.jvm.internal.Ref

/**
 * Forwards the show event, with every captured value, to MainActivity.handleDialogShow. The fields
 * keep that method's parameter order, so reorder both together.
 */
internal class DialogShowListener(
    private val ref: Ref.ObjectRef<*>,
    private val flag: Boolean,
    private val activity: MainActivity,
    private val text: EditText,
    private val text1: EditText,
    private val text2: EditText,
    private val text3: EditText,
    private val text4: EditText,
    private val text5: EditText,
    private val product: Product?,
    private val layout: LinearLayout,
    private val layout1: LinearLayout,
    private val flag1: Boolean
) : DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface) {
        MainActivity.handleDialogShow(ref, flag, activity, text, text1, text2, text3, text4, text5, product, layout, layout1, flag1, dialog)
    }
}

package com.syretra.pos

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

import kotlin.jvm.internal.Ref

import org.json.JSONArray

/**
 * Keeps the Ref wrappers, not their values, so handleItemClick reads and writes state that is
 * shared with whoever else holds the same Ref.
 */
internal class ItemClickListener(
    private val flag: Ref.BooleanRef,
    private val activity: MainActivity,
    private val textRef: Ref.ObjectRef<*>,
    private val text: EditText,
    private val array: JSONArray,
    private val totalRef: Ref.ObjectRef<*>,
    private val discountRef: Ref.DoubleRef,
    private val itemRef: Ref.ObjectRef<*>,
    private val amount: Double,
    private val layout: LinearLayout,
    private val rowRef: Ref.ObjectRef<*>
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.handleItemClick(flag, activity, textRef, text, array, totalRef, discountRef, itemRef, amount, layout, rowRef, view)
    }
}

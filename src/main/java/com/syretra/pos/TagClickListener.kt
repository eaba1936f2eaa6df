/*
 * Passes a payment-method tag click to MainActivity.handleTagClick, along with this tag's method
 * string and the views the handler may update.
 */
package com.syretra.pos

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import kotlin.jvm.internal.Ref

/**
 * payMethod is a shared Ref box, so any choice the handler stores there is seen by the code that
 * created this listener.
 */
internal class TagClickListener(
    private val payMethod: Ref.ObjectRef<String?>,
    private val method: String,
    private val etReceived: EditText,
    private val tags: List<Button>,
    private val cashBox: LinearLayout,
    private val qrBox: LinearLayout,
    private val qrStatus: TextView,
    private val payableText: TextView,
    private val activity: MainActivity,
    private val icon: ImageView
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.handleTagClick(payMethod, method, etReceived, tags, cashBox, qrBox, qrStatus, payableText, activity, icon, view)
    }
}

package com.syretra.pos

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import kotlin.jvm.internal.Ref

/**
 * Passes the clicked view and the captured state to MainActivity.handleTagClick. The constructor
 * order mirrors that method's parameters, so change both together.
 */
internal class TagClickListener(
    private val ref: Ref.ObjectRef<*>,
    private val label: String,
    private val text: EditText,
    private val list: List<*>,
    private val layout: LinearLayout,
    private val layout1: LinearLayout,
    private val titleView: TextView,
    private val priceView: TextView,
    private val activity: MainActivity,
    private val icon: ImageView
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.handleTagClick(ref, label, text, list, layout, layout1, titleView, priceView, activity, icon, view)
    }
}

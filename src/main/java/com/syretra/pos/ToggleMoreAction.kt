/*
 * Flips the more section between visible and gone; any state other than visible, including
 * invisible, becomes visible.
 */
package com.syretra.pos

import android.view.View
import android.widget.LinearLayout

/** showProductDialog: 切换 more 区域的显示与隐藏 */
internal class ToggleMoreAction(
    private val more: LinearLayout,
) : () -> Unit {
    override fun invoke() {
        more.visibility = if (more.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }
}

/*
 * Refresh button action that reloads shift data through the activity into the same three
 * containers.
 */
package com.syretra.pos

import android.widget.LinearLayout

internal class RefreshShiftAction(private val activity: MainActivity, private val statusBox: LinearLayout, private val btnRow: LinearLayout, private val historyBox: LinearLayout) : () -> Unit {
    override fun invoke() {
        activity.loadShift(statusBox, btnRow, historyBox)
    }
}

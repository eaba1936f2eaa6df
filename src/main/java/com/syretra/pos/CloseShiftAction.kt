/*
 * Button action that hands the three shift containers to the activity's close-shift confirmation.
 */
package com.syretra.pos

import android.widget.LinearLayout

internal class CloseShiftAction(private val activity: MainActivity, private val statusBox: LinearLayout, private val btnRow: LinearLayout, private val historyBox: LinearLayout) : () -> Unit {
    override fun invoke() {
        activity.confirmCloseShift(statusBox, btnRow, historyBox)
    }
}

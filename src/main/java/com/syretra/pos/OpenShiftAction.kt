/*
 * Button action that passes the three shift containers to the activity's open-shift dialog.
 */
package com.syretra.pos

import android.widget.LinearLayout

internal class OpenShiftAction(private val activity: MainActivity, private val statusBox: LinearLayout, private val btnRow: LinearLayout, private val historyBox: LinearLayout) : () -> Unit {
    override fun invoke() {
        activity.showOpenShiftDialog(statusBox, btnRow, historyBox)
    }
}

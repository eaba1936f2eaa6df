/*
 * Calls NumericKeypad.hideFor for a view when it detaches from the window; attaching is ignored.
 */
package com.syretra.pos

import android.view.View

internal class KeypadHideOnDetach : View.OnAttachStateChangeListener {
    override fun onViewDetachedFromWindow(v: View) {
        NumericKeypad.hideFor(v)
    }
    override fun onViewAttachedToWindow(v: View) { }
}

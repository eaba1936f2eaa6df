/*
 * Weakly remembers the last view to ask for the soft keyboard and its root view, with a counter
 * that rises on every begin or cancel. A number returned by begin equals generation only until a
 * later begin or cancel.
 */
package com.syretra.pos

import android.view.View
import java.lang.ref.WeakReference

internal object SoftKeyboardRequests {
    private var owner: WeakReference<View> = WeakReference<View>(null)
    private var editor: WeakReference<View> = WeakReference<View>(null)
    var generation = 0

    fun hasFocusedEditor(): Boolean {
        val focused = editor.get() ?: return false
        return focused.isAttachedToWindow && focused.hasFocus()
    }

    fun begin(view: View): Int {
        owner = WeakReference(view.rootView)
        editor = WeakReference(view)
        generation += 1
        return generation
    }

    fun cancel() {
        generation += 1
        owner.clear()
        editor.clear()
    }

    fun cancelFor(root: View) {
        // Reference identity is used, so only the exact root captured by begin clears the request.
        if (owner.get() === root) {
            cancel()
        }
    }
}

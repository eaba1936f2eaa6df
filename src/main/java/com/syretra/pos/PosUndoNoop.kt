/*
 * Callback that does nothing, shared as one instance wherever no undo action exists.
 */
package com.syretra.pos

internal object PosUndoNoop : () -> Unit {
    override fun invoke() {}
}

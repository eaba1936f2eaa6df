package com.syretra.pos

/**
 * Row action that does nothing; invoking it changes no state.
 */
internal object ProductRowAction5 : () -> Unit {
    override fun invoke() {}
}

package com.syretra.pos

/**
 * Empty callback for places that require a () -> Unit.
 */
internal object PosRowNoopAction3 : () -> Unit {
    override fun invoke() {}
}

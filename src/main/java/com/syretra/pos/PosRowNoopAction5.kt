package com.syretra.pos

/**
 * Does nothing. It fills a () -> Unit slot that needs no action.
 */
internal object PosRowNoopAction5 : () -> Unit {
    override fun invoke() {}
}

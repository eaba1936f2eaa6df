package com.syretra.pos

/**
 * No-op callback, supplied where an action argument is mandatory.
 */
internal object PosRowNoopAction6 : () -> Unit {
    override fun invoke() {}
}

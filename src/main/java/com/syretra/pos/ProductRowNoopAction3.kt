package com.syretra.pos

/**
 * Stateless empty action, so one shared instance serves every use.
 */
internal object ProductRowNoopAction3 : () -> Unit {
    override fun invoke() {}
}

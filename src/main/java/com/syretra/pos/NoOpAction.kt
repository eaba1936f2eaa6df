/*
 * A single shared action whose invoke does nothing.
 */
package com.syretra.pos

internal object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}

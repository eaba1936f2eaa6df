/*
 * Result handler that discards the logout response, whether it succeeded or failed.
 */
package com.syretra.pos

internal object LogoutResultIgnorer : (Result<Any>) -> Unit {
    override fun invoke(result: Result<Any>) {
    }
}

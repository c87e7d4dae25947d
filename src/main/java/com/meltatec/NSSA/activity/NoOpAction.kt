/*
 * A no-argument function object whose invoke does nothing.
 */
package com.meltatec.NSSA.activity

class NoOpAction : () -> Unit {
    override fun invoke() {
    }

}

/*
 * Function object that always returns null, since Nothing? admits no other value.
 */
package com.cynovex.hxtalk.account

private object NullResult : () -> Nothing? {
    override fun invoke(): Nothing? = null
}

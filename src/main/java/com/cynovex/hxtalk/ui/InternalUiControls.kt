/*
 * Holds visible, a compile-time constant set to false.
 */
package com.cynovex.hxtalk.ui

object InternalUiControls {
    const val visible = false
}

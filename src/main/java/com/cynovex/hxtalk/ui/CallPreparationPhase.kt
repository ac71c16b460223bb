/*
 * Three stages of preparation display; next never leaves FINISHED once reached.
 */
package com.cynovex.hxtalk.ui

enum class CallPreparationPhase {
    WAITING,
    SHOWING,
    FINISHED
}

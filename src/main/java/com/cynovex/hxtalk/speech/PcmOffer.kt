/*
 * Declares four named outcomes with no fields or behavior of their own.
 */
package com.cynovex.hxtalk.speech

enum class PcmOffer {
    ACCEPTED,
    STARTUP_TRIMMED,
    FULL,
    CLOSED,
}

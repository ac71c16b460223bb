/*
 * A closed set of outcomes: a caption accepted with its value, ignored, or invalid.
 */
package com.cynovex.hxtalk.account

sealed interface AuthCaptionDelivery {
    data class Accepted(val value: AuthCaption) : AuthCaptionDelivery
    data object Ignored : AuthCaptionDelivery
    data object Invalid : AuthCaptionDelivery
}

/*
 * Describes a speaker route: whether it is enabled, whether it is selected, and its optional
 * target id.
 */
package com.cynovex.hxtalk.call

data class SpeakerRouteControl(
    val enabled: Boolean,
    val selected: Boolean,
    val targetId: String?
)

/*
 * Two participation modes, each with a user-facing label.
 */
package com.cynovex.hxtalk.demo

enum class ParticipationMode(val label: String) {
    HEARING("Čujem"),
    TEXT("Ne čujem")
}

/*
 * Enumerates the lobby sections, declared in order Title through After.
 */
package com.cynovex.hxtalk.ui

internal enum class LobbyPart {
    Title,
    Before,
    CardMeasurement,
    Participants,
    After,
}

/*
 * Marks a contact as having the app, lacking it, or undetermined.
 */
package com.cynovex.hxtalk.contacts

enum class HxContactStatus {
    UNKNOWN,
    HAS_HX_TALK,
    NO_HX_TALK,
}

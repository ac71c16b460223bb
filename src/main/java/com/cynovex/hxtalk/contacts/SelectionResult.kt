/*
 * Lists the outcomes a contact-selection attempt can report.
 */
package com.cynovex.hxtalk.contacts

enum class SelectionResult {
    ADDED,
    ALREADY_SELECTED,
    NOT_VERIFIED,
    FULL,
    SELF,
}

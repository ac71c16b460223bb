/*
 * Identifies a presentation by namespace and call; toString hides both.
 */
package com.cynovex.hxtalk.incoming

internal data class IncomingPresentationKey(val namespace: String, val call: String) {
  override fun toString(): String = "IncomingPresentationKey(redacted)"
}

/*
 * Storage contract for a single SavedAuth that can be read, replaced or cleared.
 */
package com.cynovex.hxtalk.account

interface AuthVault {
    fun read(): SavedAuth?
    fun write(saved: SavedAuth)
    fun clear()
}

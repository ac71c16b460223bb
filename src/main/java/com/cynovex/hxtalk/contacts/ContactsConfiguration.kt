/*
 * Holds the official install URL as a compile-time constant.
 */
package com.cynovex.hxtalk.contacts

object ContactsConfiguration {
    const val officialInstallUrl: String = ""
}

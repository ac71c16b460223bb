/*
 * Declares a source that loads the device's contacts with one suspending call.
 */
package com.cynovex.hxtalk.contacts

interface DeviceContactsSource {
    suspend fun load(): List<DeviceContact>
}

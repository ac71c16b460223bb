/*
 * Four states of access to device contacts, from unrequested to blocked.
 */
package com.cynovex.hxtalk.contacts

enum class ContactsAccess { NOT_REQUESTED, GRANTED, DENIED, BLOCKED }

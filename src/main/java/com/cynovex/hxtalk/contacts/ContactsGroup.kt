/*
 * Two contact groupings: registered contacts only, or all contacts.
 */
package com.cynovex.hxtalk.contacts

enum class ContactsGroup { REGISTERED, ALL }

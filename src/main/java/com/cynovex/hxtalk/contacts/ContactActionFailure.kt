/*
 * Exception carrying a ContactsNotice, whose name becomes the message.
 */
package com.cynovex.hxtalk.contacts

class ContactActionFailure(val notice: ContactsNotice) : Exception(notice.name)

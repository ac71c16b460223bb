/*
 * Categories for text-room failures; NONE marks a trace with no fault.
 */
package com.cynovex.hxtalk.conversations

enum class TextRoomFault {
    NONE, NETWORK, TIMEOUT, DNS, CONNECT, EOF, TLS, HTTP, AUTHORIZATION, RESPONSE, OTHER
}

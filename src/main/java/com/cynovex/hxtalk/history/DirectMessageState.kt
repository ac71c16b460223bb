/*
 * Lists the delivery states a direct message can show.
 */
package com.cynovex.hxtalk.history

enum class DirectMessageState { SENDING, SENT, DELIVERED, READ, FAILED }

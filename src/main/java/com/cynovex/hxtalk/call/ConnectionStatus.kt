/*
 * Connection lifecycle states; CallState.hasSession treats three as active.
 */
package com.cynovex.hxtalk.call

enum class ConnectionStatus { IDLE, CONNECTING, CONNECTED, RECONNECTING, ERROR }

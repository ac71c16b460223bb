/*
 * Kinds of output a call or its ringback can be routed to, as passed to route listeners.
 */
package com.cynovex.hxtalk.call

enum class AudioDeviceKind { BLUETOOTH, WIRED, SPEAKER, EARPIECE, OTHER }

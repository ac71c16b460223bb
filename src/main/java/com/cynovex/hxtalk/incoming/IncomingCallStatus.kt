/*
 * Lists the six states an incoming call can be shown in.
 */
package com.cynovex.hxtalk.incoming

enum class IncomingCallStatus { VERIFYING, INCOMING, OPENING, UNCONFIRMED, ENDED, COMPOSING }

/*
 * Bundles an origin with its profile, session and API as one value.
 */
package com.cynovex.hxtalk.incoming

import com.cynovex.hxtalk.account.AuthSession
import com.cynovex.hxtalk.account.AuthTestProfile

internal data class IncomingContext(val origin: String, val profile: AuthTestProfile, val session: AuthSession, val api: IncomingApi)

/*
 * Two auth test profiles: the existing setup or the internet pilot.
 */
package com.cynovex.hxtalk.account

enum class AuthTestProfile { EXISTING, INTERNET_PILOT }

/*
 * Declares two registration assurance levels, NONE and LOCAL_DEMO_ONLY, carrying no data or
 * behaviour.
 */
package com.cynovex.hxtalk.registration

enum class RegistrationAssurance { NONE, LOCAL_DEMO_ONLY }

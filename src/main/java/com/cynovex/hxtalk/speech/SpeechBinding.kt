/*
 * Pairs an AuthCaptionContext with a set of member strings.
 */
package com.cynovex.hxtalk.speech

import com.cynovex.hxtalk.account.AuthCaptionContext

data class SpeechBinding(val caption: AuthCaptionContext, val members: Set<String>)

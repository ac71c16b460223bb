/*
 * Pairs an author with an activity kind; equality compares both.
 */
package com.cynovex.hxtalk.speech

data class SpeechActivityItem(val author: String, val kind: String)

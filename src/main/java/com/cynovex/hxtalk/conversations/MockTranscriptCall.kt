/*
 * Identifies a call by its id and the set of users in it.
 */
package com.cynovex.hxtalk.conversations

data class MockTranscriptCall(val id: String, val users: Set<String>)

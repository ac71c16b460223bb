/*
 * A demo contact; online may be null and demoReply defaults to ACCEPT.
 */
package com.cynovex.hxtalk.demo

data class TalkContact(val id: String, val name: String, val initials: String, val online: Boolean?, val mode: ParticipationMode, val demoReply: DemoReply = DemoReply.ACCEPT)

/*
 * Returns a fixed set of six sample contacts, in a new list on each call. They mix HEARING and
 * TEXT modes, have a third field of true, false or null, and two of them carry a DemoReply.
 */
package com.cynovex.hxtalk.demo

class DemoContactSource : ContactSource {
    override fun contacts(): List<TalkContact> = listOf(
        TalkContact("ana", "Ana Horvat", "AH", true, ParticipationMode.HEARING),
        TalkContact("marko", "Marko Kovač", "MK", true, ParticipationMode.TEXT),
        TalkContact("ivana", "Ivana Marić", "IM", null, ParticipationMode.HEARING),
        TalkContact("petar", "Petar Babić", "PB", false, ParticipationMode.HEARING, DemoReply.UNAVAILABLE),
        TalkContact("maja", "Maja Novak", "MN", true, ParticipationMode.TEXT, DemoReply.DECLINE),
        TalkContact("luka", "Luka Jurić", "LJ", false, ParticipationMode.HEARING),
    )
}

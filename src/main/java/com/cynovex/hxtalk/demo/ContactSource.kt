/*
 * Supplies a list of TalkContact entries; as a fun interface, it can be given as a lambda.
 */
package com.cynovex.hxtalk.demo

fun interface ContactSource {
    fun contacts(): List<TalkContact>
}

/*
 * Sends local typing and speaking flags as JSON through the connected room's `send` callback, and
 * publishes remote activity received for a call. Until `connected` runs, or after `disconnected`,
 * `send` is null and these messages are dropped. A coroutine calls `tick` every 500 ms. Each tick
 * clears remote items 5 s after the last accepted update and ends typing 5 s after the last
 * `typing(true)`. It also resends active flags once 2 s pass without a send.
 */
package com.cynovex.hxtalk.speech

import com.cynovex.hxtalk.account.AccountCall

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.json.JSONObject

class SpeechActivity(scope: CoroutineScope, private val now: () -> Long = { System.nanoTime() / 1_000_000L }) {
    private val mutable = MutableStateFlow<List<SpeechActivityItem>>(emptyList())
    val state: StateFlow<List<SpeechActivityItem>> = mutable.asStateFlow()
    private val localSpeakingState = MutableStateFlow(false)
    val localSpeaking: StateFlow<Boolean> = localSpeakingState.asStateFlow()
    private var expires = 0L
    private var send: ((String) -> Boolean)? = null
    private var room: String? = null
    private var owner: Any? = null
    private var typing = false
    private var speaking = false
    private var typingUntil = 0L
    private var lastSent = 0L
    private var screenVisible = true

    init { scope.launch { while (isActive) { delay(500); tick() } } }

    @Synchronized fun connected(owner: Any, room: String, send: (String) -> Boolean) {
        this.owner = owner; this.room = room; this.send = send
        // On reconnect, any flag still set is sent again so the new room learns the current state.
        if (typing) emit(); if (speaking) emitSpeaking()
    }
    @Synchronized fun disconnected(owner: Any) {
        // A disconnect from an earlier owner is ignored so it cannot tear down a newer connection.
        if (this.owner !== owner) return
        this.owner = null; send = null; room = null; mutable.value = emptyList()
    }
    @Synchronized fun typing(active: Boolean) {
        // While the screen is hidden, typing can only be switched off.
        if (active && !screenVisible) return
        // The deadline is refreshed before the no-change check, so repeated `typing(true)` calls
        // extend it without sending anything.
        if (active) typingUntil = now() + 5_000
        if (typing == active) return
        typing = active
        emit()
    }
    @Synchronized fun visible(value: Boolean) {
        screenVisible = value
        if (!value) typing(false)
    }
    @Synchronized fun speaking(active: Boolean) {
        if (speaking == active) return
        speaking = active
        localSpeakingState.value = active
        emitSpeaking()
    }
    private fun emitSpeaking() { send?.invoke(JSONObject().put("type", "speaking").put("active", speaking).toString()); lastSent = now() }
    private fun emit() { send?.invoke(JSONObject().put("type", "typing").put("active", typing).toString()); lastSent = now() }
    @Synchronized fun tick() {
        if (now() >= expires) mutable.value = emptyList()
        if (typing && now() >= typingUntil) { typing = false; emit() }
        // Keepalive: for example, with `lastSent` at 10 000 and now at 12 000, each active flag is
        // resent.
        if ((typing || speaking) && now() - lastSent >= 2_000) { if (typing) emit(); if (speaking) emitSpeaking() }
    }
    @Synchronized fun clear() { typing = false; speaking = false; localSpeakingState.value = false; emit(); emitSpeaking(); mutable.value = emptyList() }

    @Synchronized fun receive(json: JSONObject, call: AccountCall) = runCatching {
        // Any failed `require` or JSON error makes `receive` return false and leaves the shown
        // items and expiry unchanged.
        require(json.getString("room") == room && room == call.id && !call.terminal)
        require(json.getInt("ttl_ms") == 5_000)
        val array = json.getJSONArray("items")
        require(array.length() <= 8)
        val items = (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            val author = item.getString("author")
            val kind = item.getString("kind")
            // Items from accepted, joined, left or leaving participants are valid, but only
            // accepted or joined ones are published below.
            require(kind in setOf("typing", "speaking") && call.participants.any { it.account == author && it.status in setOf("accepted", "joined", "left", "leaving") })
            SpeechActivityItem(author, kind)
        }
        // Repeated author and kind pairs reject the whole message.
        require(items.distinct().size == items.size)
        mutable.value = items.filter { item -> call.participants.any { it.account == item.author && it.status in setOf("accepted", "joined") } }
        expires = now() + 5_000
    }.isSuccess
}

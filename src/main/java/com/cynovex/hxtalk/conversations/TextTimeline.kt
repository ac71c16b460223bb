/*
 * Holds the message list of one text room as an immutable list that every change replaces,
 * together with an insertion-ordered set of author/id keys used to drop duplicate deliveries.
 * Incoming messages, transcript segments and placeholders for unavailable content are checked
 * against the cap and re-sorted by sequence. Own sends start queued, are expired or returned for
 * resend by retryable, and then move forward through receipt or fail. releaseArchived and clear
 * free space, and closed strips the text from every entry.
 */
package com.cynovex.hxtalk.conversations

import java.util.LinkedHashSet
import java.util.UUID

/**
 * Message timeline for one text room.
 *
 * The timeline owns memory limits, text validation, transcript entries, message identities and receipt
 * progress.
 */
internal class TextTimeline(private val ownUser: String) {
    /**
     * The list is reassigned, never mutated, and each insert path refuses to grow it past
     * MAX_MESSAGES.
     */
    var messages: List<RoomText> = emptyList()
        private set
    // Author/id keys of messages taken in; pruned once no message references them.
    private val received = LinkedHashSet<Pair<String, String>>()

    /**
     * Both places are checked because enqueue and unavailable add messages without recording a
     * key, and keys are trimmed separately.
     */
    fun hasSeen(author: String, id: String): Boolean =
        (author to id) in received || messages.any { it.author == author && it.id == id }

    /** Near the message limit, drop archived messages that are not still queued, then trim the received keys. */
    fun releaseArchived(keys: Set<Pair<String, String>>) {
        // Stops at 92 entries or when no message qualifies; removal goes in list order, so the
        // lowest sequences go first, and queued own sends are never removed.
        while (messages.size >= MAX_MESSAGES - 8) {
            val removable = messages.firstOrNull {
                (it.author to it.id) in keys &&
                    (!it.outgoing || it.state != SendState.QUEUED)
            } ?: break
            // Removes every entry sharing that author/id, not just the first.
            messages = messages.filterNot { it.author == removable.author && it.id == removable.id }
        }
        // Drops the oldest keys first, but only those with no matching message; it returns early
        // if every remaining key is still referenced.
        while (received.size > 1000) {
            val id = received.firstOrNull { key -> messages.none { it.author == key.first && it.id == key.second } } ?: return
            received.remove(id)
        }
    }

    fun clear() {
        messages = emptyList()
        received.clear()
    }

    fun clearTranscripts() {
        // Removing the keys too lets the same transcript segments be accepted again later.
        val ids = messages.filter { it.kind == RoomTextKind.TRANSCRIPT }.map { it.author to it.id }.toSet()
        received.removeAll(ids)
        messages = messages.filterNot { it.kind == RoomTextKind.TRANSCRIPT }
    }

    /** Add a transcript segment unless its id, sequence or transcript ids are already present. */
    fun transcript(id: String, author: String, text: String, sequence: Long, now: Long, ids: TranscriptIds): Boolean {
        if (!text.validText()) return false
        // A replay with identical content reports success; any conflicting entry under that
        // author/id reports failure.
        messages.firstOrNull { it.author == author && it.id == id }?.let {
            return it.kind == RoomTextKind.TRANSCRIPT && it.text == text && it.sequence == sequence && it.transcript == ids
        }
        val key = author to id
        // A segment is also refused when its sequence or transcript ids match any existing
        // message, which keeps both unique.
        if (key in received || messages.any { it.sequence == sequence || it.transcript == ids } ||
            messages.size >= MAX_MESSAGES
        ) {
            return false
        }
        received += key
        val entry = RoomText(
            id, author, text, false, now, sequence = sequence,
            kind = RoomTextKind.TRANSCRIPT, transcript = ids,
        )
        messages = (messages + entry).sortedBy { it.sequence }
        return true
    }

    fun enqueue(text: String, now: Long, presentation: SenderPresentation): RoomText {
        // Unlike receive, bad text or a full timeline throws IllegalArgumentException instead of
        // returning false.
        require(text.validText())
        require(messages.size < MAX_MESSAGES) { "Memory limit" }
        val message = RoomText(
            UUID.randomUUID().toString(), ownUser, text, true, now,
            presentation = presentation,
        )
        messages = messages + message
        return message
    }

    /** Expire queued sends older than [TTL] and return the ones still queued. */
    fun retryable(room: TextRoom, now: Long): List<RoomText> {
        // Expiry is only applied while the room is open and the own member is participating and
        // connected; otherwise nothing changes.
        if (!room.open || room.member(ownUser)?.let { it.participating && it.connected } != true) return emptyList()
        messages = messages.map {
            // For example, created at 0 with now at 300000 is exactly TTL old and becomes EXPIRED.
            if (it.outgoing && it.state == SendState.QUEUED && now - it.createdAt >= TTL) it.copy(state = SendState.EXPIRED) else it
        }
        return messages.filter { it.outgoing && it.state == SendState.QUEUED }
    }

    fun receive(
        id: String,
        author: String,
        text: String,
        sequence: Long,
        now: Long,
        senderVoice: SenderVoice = SenderVoice.UNSPECIFIED,
    ): Boolean {
        if (!text.validText()) return false
        val key = author to id
        // A duplicate counts as accepted, while a full timeline returns false without recording
        // the key.
        if (key in received) return true
        if (messages.size >= MAX_MESSAGES) return false
        received += key
        messages = (messages + RoomText(
            id, author, text, false, now,
            presentation = SenderPresentation(voice = senderVoice),
            sequence = sequence,
        )).sortedBy { it.sequence }
        return true
    }

    fun receipt(receipt: DeliveryReceipt) {
        // Receipts only concern messages sent by this user.
        if (receipt.author != ownUser) return
        messages = messages.map { item ->
            if (item.outgoing && item.id == receipt.id) {
                // Only fill in recipients that are missing or still pending; final states are kept.
                val merged = item.recipients.toMutableMap()
                // Example: stored {a: delivered, b: pending} and receipt {a: expired, b:
                // delivered} merge to {a: delivered, b: delivered}.
                receipt.recipients.forEach { (recipient, state) ->
                    if (merged[recipient] == null || merged[recipient] == "pending") merged[recipient] = state
                }
                // The first matching rule wins, so content_lost outranks expired, which outranks
                // member_left or room_closed; the merged example above yields DELIVERED.
                val status = when {
                    merged.values.any { it == "content_lost" } -> SendState.LOST
                    merged.values.any { it == "expired" } -> SendState.EXPIRED
                    merged.values.any { it in setOf("member_left", "room_closed") } -> SendState.FAILED
                    merged.isNotEmpty() && merged.values.all { it == "delivered" } -> SendState.DELIVERED
                    else -> SendState.ACCEPTED
                }
                // The receipt's sequence replaces the message's own, which is why the list is
                // re-sorted afterwards.
                item.copy(state = status, recipients = merged, sequence = receipt.sequence)
            } else item
        }.sortedBy { it.sequence }
    }

    /**
     * Matches on id alone among outgoing messages; the author is not compared.
     */
    fun fail(id: String, state: SendState) {
        messages = messages.map { if (it.outgoing && it.id == id) it.copy(state = state) else it }
    }

    fun unavailable(id: String, author: String, reason: String, sequence: Long, now: Long) {
        // Any reason other than content_lost is treated as expiry.
        val state = when (reason) {
            "content_lost" -> SendState.LOST
            else -> SendState.EXPIRED
        }
        // Own messages are only re-marked; for others a text-less placeholder is added if that
        // author/id is absent and the cap allows.
        if (author == ownUser) {
            fail(id, state)
        } else if (messages.none { it.id == id && it.author == author } && messages.size < MAX_MESSAGES) {
            messages = (messages + RoomText(
                id, author, null, false, now, state = state,
                sequence = sequence,
            )).sortedBy { it.sequence }
        }
    }

    fun closed() {
        messages = messages.map {
            // Incoming entries become CLOSED, own sends still queued or accepted become FAILED,
            // and other final send states stay as they are.
            val state = if (!it.outgoing) SendState.CLOSED
            else if (it.state in setOf(SendState.QUEUED, SendState.ACCEPTED)) SendState.FAILED else it.state
            // Closing the room also drops the message text.
            it.copy(text = null, state = state)
        }
    }

    companion object {
        const val MAX_MESSAGES = 100
        /**
         * Compared against now minus createdAt, so it shares the units of the now values callers
         * pass.
         */
        const val TTL = 300_000L
    }
}

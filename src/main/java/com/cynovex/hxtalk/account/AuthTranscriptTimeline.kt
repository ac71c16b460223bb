/*
 * Holds the captions of one call transcript as an observable list, taking caption messages only
 * while a context is connected for the same call and user. A connection is tracked by an owner
 * object. connecting records it, opened binds only for that same owner, and disconnected either
 * keeps the bound context and list while dropping expired captions or, when revoked, wipes
 * everything. receive checks each JSON message, merges revisions of a caption keyed by id and
 * author, and caps the list at 100 by retiring the oldest final caption.
 */
package com.cynovex.hxtalk.account

import android.os.SystemClock
import com.cynovex.hxtalk.conversations.validUuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class AuthTranscriptTimeline(
    private val archiveRetired: Boolean = false,
    private val now: () -> Long = SystemClock::elapsedRealtime,
) {
    /**
     * Identity of the link allowed to open or disconnect; it is compared by reference, so only the
     * object passed to connecting or bind matches.
     */
    private var linkOwner: Any? = null
    private val mutable = MutableStateFlow<List<AuthCaption>>(emptyList())
    val state: StateFlow<List<AuthCaption>> = mutable.asStateFlow()
    private val connected = MutableStateFlow<AuthCaptionContext?>(null)
    val context: StateFlow<AuthCaptionContext?> = connected.asStateFlow()
    /**
     * Unlike connected, this survives a plain disconnect, so reconnecting to the same context
     * keeps the captions.
     */
    private val bound = MutableStateFlow<AuthCaptionContext?>(null)
    val binding: StateFlow<AuthCaptionContext?> = bound.asStateFlow()

    // Highest retired sequence per author; captions at or below it fall outside the window.
    private val retiredThrough = mutableMapOf<String, Long>()

    @Synchronized fun connecting(value: AuthCaptionContext, owner: Any) {
        // Connecting to a context other than the bound one wipes captions and retirement history;
        // connected stays null until opened succeeds.
        if (bound.value != null && bound.value != value) clear()
        linkOwner = owner
        connected.value = null
    }

    @Synchronized fun opened(value: AuthCaptionContext, owner: Any): Boolean {
        // A later connecting call has replaced the owner, so this stale link is refused and
        // nothing is bound.
        if (linkOwner !== owner) return false
        bind(value, owner)
        return true
    }

    @Synchronized fun bind(value: AuthCaptionContext, owner: Any? = null) {
        // Rebinding the same context keeps captions and frontiers; a different context starts
        // empty.
        if (bound.value != value) {
            mutable.value = emptyList()
            retiredThrough.clear()
        }
        linkOwner = owner
        bound.value = value
        connected.value = value
    }

    @Synchronized fun disconnected(owner: Any? = null, revoked: Boolean = false): Boolean {
        // A null owner disconnects unconditionally; a non-matching owner is refused and nothing
        // changes.
        if (owner != null && linkOwner !== owner) return false
        if (revoked) clear() else {
            connected.value = null
            prune()
        }
        return true
    }

    @Synchronized fun clear() {
        linkOwner = null
        bound.value = null
        connected.value = null
        mutable.value = emptyList()
        retiredThrough.clear()
    }

    @Synchronized fun prune() {
        val current = state.value
        if (current.isEmpty()) return
        val timestamp = now()
        // Writes only when something has expired, so observers see no needless emission; a caption
        // whose expiry equals now is dropped.
        if (current.any { it.expires <= timestamp }) mutable.value = current.filter { it.expires > timestamp }
    }

    fun accept(json: JSONObject, call: AccountCall, self: String): AuthCaption? =
        (receive(json, call, self) as? AuthCaptionDelivery.Accepted)?.value

    /**
     * Any failed require or JSON lookup becomes Invalid through getOrDefault.
     */
    @Synchronized fun receive(
        json: JSONObject,
        call: AccountCall,
        self: String,
    ): AuthCaptionDelivery = runCatching {
        prune()
        val value = context.value
        // Drops expired captions first, then requires that the connected context matches this call
        // and user and that the user may join.
        require(value != null && value.call == call.id && value.user == self && call.mayJoin(self))
        require(json.getString("type") == "transcript" && json.getString("kind") == "transcript")
        require(json.getString("call_id") == call.id && json.getString("room") == call.id && !json.has("sender_voice"))
        val id = json.getString("id"); val author = json.getString("author")
        require(validUuid(id) && call.participants.any {
            // Authors who have left or are leaving may still deliver final text.
            it.account == author && (it.status == "joined" || (json.opt("final") == true && it.status in setOf("left", "leaving")))
        })
        // Types are checked strictly, so strings or doubles are rejected instead of being coerced
        // by getLong.
        require((json.get("revision") is Int || json.get("revision") is Long) &&
            (json.get("segment_sequence") is Int || json.get("segment_sequence") is Long) &&
            json.get("final") is Boolean)
        val revision = json.getLong("revision")
        val sequence = json.getLong("segment_sequence")
        require(revision in 1..128L && sequence in 1..9_007_199_254_740_992L)
        val text = json.getString("text")
        require(text.isNotBlank() && text.length <= 2000 && '\u0000' !in text)
        val isFinal = json.getBoolean("final")
        val existing = state.value.firstOrNull { it.id == id && it.author == author }
        if (existing != null) {
            require(existing.sequence == sequence)
            // A replayed older revision returns the stored caption unchanged; an equal revision
            // must repeat the same text and final flag.
            if (revision <= existing.revision) {
                require(revision < existing.revision || (text == existing.text && isFinal == existing.final))
                return@runCatching AuthCaptionDelivery.Accepted(existing)
            }
            // A final caption cannot be revised further.
            require(!existing.final)
        } else {
            require(state.value.none { it.author == author && it.sequence == sequence })
            // A new caption at or below the author's retired frontier arrives too late. With
            // archiveRetired and final text, it is returned as a final caption with a 5-minute
            // expiry but not stored; otherwise it is Ignored.
            val frontier = retiredThrough[author] ?: 0L
            if (sequence <= frontier) return@runCatching if (
                archiveRetired && isFinal
            ) {
                AuthCaptionDelivery.Accepted(
                    AuthCaption(
                        id,
                        author,
                        text,
                        sequence,
                        revision,
                        true,
                        now(),
                        now() + 5 * 60_000L,
                    ),
                )
            } else {
                AuthCaptionDelivery.Ignored
            }
            // At 100 captions, the oldest final one is evicted to make room; if none is final, the
            // new caption is not stored.
            if (state.value.size >= 100) {
                val retired = state.value.firstOrNull { it.final }
                    ?: return@runCatching if (archiveRetired && isFinal) {
                        AuthCaptionDelivery.Accepted(
                            AuthCaption(
                                id,
                                author,
                                text,
                                sequence,
                                revision,
                                true,
                                now(),
                                now() + 5 * 60_000L,
                            ),
                        )
                    } else {
                        AuthCaptionDelivery.Ignored
                    }
                // A new caption older than the evicted one from the same author would fall behind
                // the window, for example incoming 5 against retired 7, so it is not stored.
                if (retired.author == author && sequence < retired.sequence) return@runCatching if (
                    archiveRetired && isFinal
                ) {
                    AuthCaptionDelivery.Accepted(
                        AuthCaption(
                            id,
                            author,
                            text,
                            sequence,
                            revision,
                            true,
                            now(),
                            now() + 5 * 60_000L,
                        ),
                    )
                } else {
                    AuthCaptionDelivery.Ignored
                }
                // The frontier only rises: with a frontier of 9, retiring sequence 7 keeps 9.
                retiredThrough[retired.author] = maxOf(
                    retiredThrough[retired.author] ?: 0L,
                    retired.sequence,
                )
                mutable.value = state.value.filterNot { it.id == retired.id && it.author == retired.author }
            }
        }
        // observed keeps the first arrival time across revisions, while expiry restarts from now:
        // 10 s for interim text and 5 min once final.
        val first = existing?.observed ?: now()
        val timestamp = now()
        val caption = AuthCaption(
            id,
            author,
            text,
            sequence,
            revision,
            isFinal,
            first,
            timestamp + if (isFinal) 300_000 else 10_000,
        )
        // Drops any earlier revision and appends the new one, so the list is ordered by latest
        // update.
        mutable.value = state.value.filterNot { it.id == id && it.author == author } + caption
        AuthCaptionDelivery.Accepted(caption)
    }.getOrDefault(AuthCaptionDelivery.Invalid)
}

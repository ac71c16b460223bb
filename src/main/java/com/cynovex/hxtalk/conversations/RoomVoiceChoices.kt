/*
 * Stores sender-voice choices through injected read and write functions keyed by strings: one
 * global preferred gender, the last Soniox voice chosen for each gender, and a gender and a voice
 * for each room. Reading a room's choice copies the global preference into that room on first use,
 * so later global changes leave rooms that already have an entry alone. memory() backs the store
 * with a plain in-process map.
 */
package com.cynovex.hxtalk.conversations

/** Remembered sender voice choices, globally and per room. */
class RoomVoiceChoices(
    private val read: (String) -> String?,
    private val write: (String, String) -> Unit,
) {
    val preferred: SenderVoice
        get() = decode(read(PREFERRED_KEY))

    fun choose(voice: SenderVoice) {
        require(voice != SenderVoice.UNSPECIFIED)
        write(PREFERRED_KEY, voice.name)
    }

    val preferredVoice: SonioxVoiceChoice
        get() = lastVoice(preferred)

    /**
     * Returns the last saved voice for the gender, or Adrian or Yana when nothing is saved or the
     * saved id belongs to the other gender.
     */
    fun lastVoice(group: SenderVoice): SonioxVoiceChoice {
        require(group != SenderVoice.UNSPECIFIED)
        return SonioxVoiceChoice.fromId(read(PREFERRED_ID_KEY_PREFIX + group.name))
            ?.takeIf { it.group == group } ?: SonioxVoiceChoice.default_(group)
    }

    /**
     * Saving a specific voice also makes its gender the global preference.
     */
    fun chooseVoice(voice: SonioxVoiceChoice) {
        write(PREFERRED_ID_KEY_PREFIX + voice.group.name, voice.id)
        choose(voice.group)
    }

    fun voiceForRoom(room: String): SonioxVoiceChoice {
        val group = forRoom(room)
        val saved = SonioxVoiceChoice.fromId(read(ROOM_VOICE_KEY_PREFIX + room))
            ?.takeIf { it.group == group }
        // A room voice that is missing or belongs to the wrong gender falls back to that gender's
        // last voice and is written back, so the next call reads it directly.
        return saved ?: lastVoice(group).also { write(ROOM_VOICE_KEY_PREFIX + room, it.id) }
    }

    /**
     * Treat the current preference as this room's initial voice if none exists.
     * Later preference changes therefore affect only rooms without their own choice.
     */
    fun forRoom(room: String): SenderVoice {
        val existing = read(ROOM_KEY_PREFIX + room)
        val selected = existing?.let(::decode) ?: preferred.also { write(ROOM_KEY_PREFIX + room, it.name) }
        val voice = SonioxVoiceChoice.fromId(read(ROOM_VOICE_KEY_PREFIX + room))
        // Keeps the stored room voice matching the room's gender; for example, a MALE room still
        // holding Yana is rewritten to the last male voice, which is Adrian when none is saved.
        if (voice?.group != selected) write(ROOM_VOICE_KEY_PREFIX + room, lastVoice(selected).id)
        return selected
    }

    /**
     * Anything other than the exact MALE name, including null, reads as FEMALE.
     */
    private fun decode(value: String?) =
        if (value == SenderVoice.MALE.name) SenderVoice.MALE else SenderVoice.FEMALE

    companion object {
        private const val PREFERRED_KEY = "preferred"
        private const val ROOM_KEY_PREFIX = "room_"
        private const val PREFERRED_ID_KEY_PREFIX = "preferred_id_"
        private const val ROOM_VOICE_KEY_PREFIX = "room_voice_"

        fun memory(): RoomVoiceChoices {
            val values = mutableMapOf<String, String>()
            return RoomVoiceChoices({ values[it] }, values::set)
        }
    }
}

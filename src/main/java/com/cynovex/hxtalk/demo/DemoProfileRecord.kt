/*
 * Encodes a profile as a version-tagged Base64 string and parses it back. Decoding returns null
 * for oversized, wrongly versioned or unreadable input.
 */
package com.cynovex.hxtalk.demo

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.Base64

/**
 * Field order here must match decode exactly. A null phone is written as an empty string.
 */
object DemoProfileRecord { private const val CURRENT_VERSION = 1; fun encode(profile: UserPreferences): String = ByteArrayOutputStream().also { b -> DataOutputStream(b).use { o -> o.writeInt(CURRENT_VERSION); o.writeUTF(profile.name); o.writeUTF(profile.avatar); o.writeUTF(profile.mode.name); o.writeBoolean(profile.showOnline); o.writeBoolean(profile.largeText); o.writeBoolean(profile.notifications); o.writeUTF(profile.preferredAudio); o.writeUTF(profile.phoneE164.orEmpty()); o.writeBoolean(profile.demoProfileCompleted) } }.toByteArray().let(Base64.getEncoder()::encodeToString); fun decode(record: String): UserPreferences? {
        // A version other than 1, an unknown mode name or any read failure yields null. An empty
        // phone reads back as null, and the last constructor argument is always false.
        if (record.length > 16_384) return null; return try { DataInputStream(record.let(Base64.getDecoder()::decode).inputStream()).use { input -> if (input.readInt() != CURRENT_VERSION) return null; UserPreferences(input.readUTF(), input.readUTF(), input.readUTF().let(ParticipationMode::valueOf), input.readBoolean(), input.readBoolean(), input.readBoolean(), input.readUTF(), input.readUTF().ifEmpty { null }, input.readBoolean(), false) } } catch (e: Exception) { null } } }

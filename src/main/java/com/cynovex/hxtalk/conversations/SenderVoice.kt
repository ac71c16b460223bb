/*
 * Sender voice gender, where UNSPECIFIED marks an absent or unrecognised wire value.
 */
package com.cynovex.hxtalk.conversations

enum class SenderVoice { UNSPECIFIED, MALE, FEMALE }

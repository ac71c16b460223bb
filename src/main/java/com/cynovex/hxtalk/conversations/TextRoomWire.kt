/*
 * Converts server JSON into TextRoom and DeliveryReceipt values using org.json getters, which
 * throw JSONException when a required key is missing or has the wrong type.
 */
package com.cynovex.hxtalk.conversations

import org.json.JSONObject

internal object TextRoomWire {
    fun room(json: JSONObject): TextRoom {
        // Members are read by index, so the list keeps the server's order.
        val members = json.getJSONArray("members")
        return TextRoom(
            id = json.getString("id"),
            status = json.getString("status"),
            members = (0 until members.length()).map { index ->
                members.getJSONObject(index).let {
                    // The snake_case key has_place maps to hasPlace.
                    RoomMember(
                        user = it.getString("user"),
                        invitation = it.getString("invitation"),
                        participating = it.getBoolean("participating"),
                        connected = it.getBoolean("connected"),
                        hasPlace = it.getBoolean("has_place"),
                    )
                }
            },
        )
    }

    fun receipt(json: JSONObject): DeliveryReceipt {
        val array = json.getJSONArray("recipients")
        return DeliveryReceipt(
            id = json.getString("id"),
            author = json.getString("author"),
            recipients = (0 until array.length()).associate { index ->
                val value = array.getJSONObject(index)
                value.getString("user") to value.getString("status")
            },
            sequence = json.optLong("sequence", Long.MAX_VALUE),
        )
    }
}

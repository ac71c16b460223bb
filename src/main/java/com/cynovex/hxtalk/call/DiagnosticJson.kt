package com.cynovex.hxtalk.call

import org.json.JSONObject

/**
 * Encodes diagnostic values as JSON text: maps (keys as text), lists and arrays, text, numbers and
 * booleans. Non-finite numbers become null and any other value its text.
 */
internal object DiagnosticJson {
    fun encode(value: Any?): String = when (value) {
        null -> "null"
        is String -> JSONObject.quote(value)
        is Boolean -> value.toString()
        is Double -> if (value.isFinite()) value.toString() else "null"
        is Float -> if (value.isFinite()) value.toString() else "null"
        is Number -> value.toString()
        is Map<*, *> -> value.entries.joinToString(",", "{", "}") { encode(it.key.toString()) + ":" + encode(it.value) }
        is Iterable<*> -> value.joinToString(",", "[", "]") { encode(it) }
        is Array<*> -> value.joinToString(",", "[", "]") { encode(it) }
        else -> encode(value.toString())
    }
}

/*
 * Implements ProfileStorage over the private SharedPreferences file "hxtalk_profile". Reads pass
 * straight to getString and getBoolean with the caller's default. A write gathers every change
 * into one editor before saving it.
 */
package com.cynovex.hxtalk.demo

import android.content.Context

/** ProfileStorage backed by plain SharedPreferences. */
internal class AndroidProfileStorage(context: Context) : ProfileStorage {
    private val preferences =
        context.applicationContext.getSharedPreferences("hxtalk_profile", Context.MODE_PRIVATE)

    override fun string(key: String, defaultValue: String?): String? = preferences.getString(key, defaultValue)

    override fun boolean(key: String, defaultValue: Boolean): Boolean = preferences.getBoolean(key, defaultValue)

    override fun write(values: Map<String, Any?>, removed: Set<String>, synchronous: Boolean): Boolean {
        val editor = preferences.edit()
        values.forEach { (key, value) ->
            when (value) {
                // A null value deletes the key, like an entry in removed. Any type other than
                // String or Boolean throws before the editor is saved, so nothing is written.
                null -> editor.remove(key)
                is String -> editor.putString(key, value)
                is Boolean -> editor.putBoolean(key, value)
                else -> error("Unsupported profile value")
            }
        }
        removed.forEach(editor::remove)
        // commit blocks and reports whether the save succeeded; with apply, true only means the
        // change was queued.
        return if (synchronous) editor.commit() else {
            editor.apply()
            true
        }
    }
}

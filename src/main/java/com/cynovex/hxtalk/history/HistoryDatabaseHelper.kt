/*
 * Opens the SQLite history store at version 1 with foreign keys enforced. The entries table holds
 * each event by key with its group, a section of calls or messages, a creation time, a 0/1 unread
 * flag and a payload. The deleted table keeps removed keys, metadata stores name/value pairs, and
 * outbox holds payloads keyed by operation.
 */
package com.cynovex.hxtalk.history

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class HistoryDatabaseHelper(context: Context, name: String) :
    SQLiteOpenHelper(context, name, null, 1) {
    override fun onConfigure(db: SQLiteDatabase) {
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE entries (event_key TEXT PRIMARY KEY, group_id TEXT NOT NULL, section TEXT NOT NULL CHECK(section IN ('calls','messages')), created INTEGER NOT NULL, unread INTEGER NOT NULL CHECK(unread IN (0,1)), payload BLOB NOT NULL)")
        // Serves time-ordered reads of one group within a section.
        db.execSQL("CREATE INDEX history_group ON entries(section,group_id,created)")
        db.execSQL("CREATE INDEX history_unread ON entries(section,unread)")
        db.execSQL("CREATE TABLE deleted (event_key TEXT PRIMARY KEY)")
        db.execSQL("CREATE TABLE metadata (name TEXT PRIMARY KEY,value TEXT NOT NULL)")
        db.execSQL("CREATE TABLE outbox (operation TEXT PRIMARY KEY, payload BLOB NOT NULL)")
    }

    /**
     * Any version increase fails on open rather than dropping data.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) =
        error("An explicit, non-destructive history migration is required")
}

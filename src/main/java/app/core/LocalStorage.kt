/*
 * Stores string values under string keys in one SQLite table through the SqlDatabase wrapper, and
 * writing a null value deletes the key. A shared lazy instance is built from the application
 * context of the activity current at first use. The cleaner class clears only the saved login.
 */
package app.core

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Key-value store of the SDK, kept in SQLite.
 */
class LocalStorage(context: Context) {
    private val db: SqlDatabase = DatabaseHelper(object : SQLiteOpenHelper(context, DB_NAME, null, 1) {
        override fun onCreate(db: SQLiteDatabase) = db.execSQL("create table kv (k text primary key, v text)")
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }, DB_NAME)

    fun get(key: String): String? = db.queryOne("select v from kv where k = ?", key)["v"] as String?

    fun get(key: EncodedValue): String? = get(key.encodedValue)

    /**
     * Every write goes straight to the database, so sync changes nothing.
     */
    fun put(key: String, value: String?, @Suppress("UNUSED_PARAMETER") sync: Boolean = false) {
        // insert or replace overwrites a key that is already there, because k is the primary key.
        if (value == null) remove(key) else db.execute("insert or replace into kv (k, v) values (?, ?)", key, value)
    }

    fun put(key: EncodedValue, value: String?) = put(key.encodedValue, value)

    fun remove(key: String) = db.execute("delete from kv where k = ?", key)

    companion object {
        private const val DB_NAME = "holyqiqi_sdk.db"
        // Built on first use, which needs an activity to be current at that moment.
        val instance by lazy { LocalStorage(ActivityHolder.currentActivity!!.applicationContext) }
    }
}

const val AdvertisingIdKey = "advertising_id"

/**
 * Clears what logout must clear: the saved session.
 */
class LocalDataCleaner {
    fun clear() {
        SessionStore.clear()
    }
}

/*
 * Runs SQL through an Android SQLiteOpenHelper and returns rows as maps from column name to value.
 * Reads use rawQuery with text-bound parameters, and readRow converts each cell by its SQLite
 * type. Writes use execSQL, and executeUpdate and executeInsert then read changes() or
 * last_insert_rowid() through queryOne. A transaction opened by beginTransaction must be ended by
 * commitTransaction or rollbackTransaction on the same thread. Each failure is rethrown wrapped
 * with the database name, an operation tag and, for statements, the SQL.
 */
package app.core

import android.database.Cursor
import android.database.sqlite.SQLiteOpenHelper

class DatabaseHelper(
    private val dbHelper: SQLiteOpenHelper,
    private val dbName: String,
) : SqlDatabase {
    /**
     * Collects every row in cursor order, and an empty result gives an empty list. The cursor is
     * closed in finally even when reading fails.
     */
    override fun query(sql: String, vararg params: Any): List<Map<String, Any?>> = mutableListOf<Map<String, Any?>>().let { list ->
        var cursor: Cursor? = null
        try {
            // Every parameter is bound as the text of its toString.
            cursor = dbHelper.readableDatabase.rawQuery(sql, params.map { it?.toString() ?: "" }.toTypedArray())
            while (cursor.moveToNext()) list.add(readRow(cursor))
        } catch (e: Throwable) {
            throw wrapError(e, "query_fail", "sql=$sql")
        } finally {
            cursor?.close()
        }
        list
    }
    override fun executeUpdate(sql: String, vararg params: Any): Long = dbHelper.writableDatabase.let { db ->
        try {
            // Locking on db keeps the statement and the changes() read in one block, so other code
            // that also locks on db cannot run between them. For example, an update touching 3
            // rows reads {a=3} and returns 3, and an empty map returns 0.
            synchronized(db) {
                db.execSQL(sql, params)
                val cur = queryOne("select changes() as a")
                (cur["a"] as Long?) ?: 0L
            }
        } catch (e: Throwable) {
            throw wrapError(e, "execChanges_fail", "sql=$sql")
        }
    }
    override fun queryOne(sql: String, vararg params: Any): Map<String, Any?> = run {
        var cursor: Cursor? = null
        try {
            cursor = dbHelper.readableDatabase.rawQuery(sql, params.map { it?.toString() ?: "" }.toTypedArray())
            // Only the first row is read; with no row, an empty map is returned.
            if (cursor.moveToNext()) readRow(cursor) else emptyMap()
        } catch (e: Throwable) {
            throw wrapError(e, "find_fail", "sql=$sql")
        } finally {
            cursor?.close()
        }
    }
    override fun execute(sql: String, vararg params: Any) {
        try {
            dbHelper.writableDatabase.execSQL(sql, params)
        } catch (e: Throwable) {
            throw wrapError(e, "exec_fail", "sql=$sql")
        }
    }
    /**
     * linkedMapOf keeps column order. Integers become Long, floats Double, blobs ByteArray and all
     * else String, which is why callers cast "a" to Long.
     */
    private fun readRow(cursor: Cursor): Map<String, Any?> = linkedMapOf<String, Any?>().also { map ->
        for (i in cursor.columnNames.indices) {
            val name = cursor.columnNames[i]
            when (cursor.getType(i)) {
                Cursor.FIELD_TYPE_NULL -> map[name] = null
                Cursor.FIELD_TYPE_INTEGER -> map[name] = cursor.getLong(i)
                Cursor.FIELD_TYPE_FLOAT -> map[name] = cursor.getDouble(i)
                Cursor.FIELD_TYPE_BLOB -> map[name] = cursor.getBlob(i)
                else -> map[name] = cursor.getString(i)
            }
        }
    }
    override fun commitTransaction() {
        dbHelper.writableDatabase.let { db ->
            try {
                synchronized(db) {
                    // Marking the transaction successful makes endTransaction commit it instead of
                    // rolling it back.
                    db.setTransactionSuccessful()
                    db.endTransaction()
                }
            } catch (e: Throwable) {
                throw wrapError(e, "commit_fail")
            }
        }
    }
    override fun beginTransaction() { try { dbHelper.writableDatabase.beginTransaction() } catch (e: Throwable) { throw wrapError(e, "begin_fail") } }
    override fun executeInsert(sql: String, vararg params: Any): Long = dbHelper.writableDatabase.let { db ->
        try {
            // Same locking as executeUpdate, but it reads last_insert_rowid(). For example, an
            // insert that creates row id 42 returns 42.
            synchronized(db) {
                db.execSQL(sql, params)
                val cur = queryOne("select last_insert_rowid() as a")
                (cur["a"] as Long?) ?: 0L
            }
        } catch (e: Throwable) {
            throw wrapError(e, "insert_fail", "sql=$sql")
        }
    }
    /**
     * Ending without setTransactionSuccessful rolls the transaction back.
     */
    override fun rollbackTransaction() { try { dbHelper.writableDatabase.endTransaction() } catch (e: Throwable) { throw wrapError(e, "rollback_fail") } }
    /**
     * For example, a begin failure on db "main" gives the message
     * "[DBHelperInternalAndroid]db=main,begin_fail,null", because a missing extra prints as null.
     */
    private fun wrapError(t: Throwable, type: String, extra: String? = null): Exception = Exception("[DBHelperInternalAndroid]db=$dbName,$type,$extra", t)
}

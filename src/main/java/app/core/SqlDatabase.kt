/*
 * Runs parameterized SQL: rows come back as column-name maps, updates and inserts return a Long,
 * and transactions are begun and ended explicitly.
 */
package app.core

interface SqlDatabase {
    fun query(sql: String, vararg params: Any): List<Map<String, Any?>>
    fun queryOne(sql: String, vararg params: Any): Map<String, Any?>
    fun execute(sql: String, vararg params: Any)
    fun executeUpdate(sql: String, vararg params: Any): Long
    fun executeInsert(sql: String, vararg params: Any): Long
    fun beginTransaction()
    fun commitTransaction()
    fun rollbackTransaction()
}

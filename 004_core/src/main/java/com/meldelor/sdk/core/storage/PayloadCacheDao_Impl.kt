/*
 * Stores and reads cached payloads in the payload_cache table through Room, one SQL statement per
 * method. Each method opens a connection with performBlocking, binds its arguments by position,
 * steps the statement and closes it in a finally block, so a failed step still frees the
 * statement. Reads run read-only with no transaction. Writes run inside a transaction, and the
 * delete methods report how many rows they removed. The methods share only the database handle and
 * the insert adapter, and they need no set order of calls.
 */
package com.meldelor.sdk.core.storage

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:ktlint:standard:wrapping", "ktlint:standard:property-naming")
internal class PayloadCacheDao_Impl(
    private val db: RoomDatabase,
) : PayloadCacheDao {
    /**
     * INSERT OR REPLACE replaces a row whose (user_key, scope, key) primary key already exists,
     * and this is what makes upsert overwrite instead of failing. The bind indexes 1 to 6 must
     * follow the column order in the query.
     */
    private val insertAdapterOfPayloadCacheEntity = object : EntityInsertAdapter<PayloadCacheEntity>() {
        protected override fun createQuery(): String = "INSERT OR REPLACE INTO `payload_cache` (`user_key`,`scope`,`key`,`payload`,`updated_at`,`expires_at`) VALUES (?,?,?,?,?,?)"
        protected override fun bind(statement: SQLiteStatement, entity: PayloadCacheEntity) {
            statement.bindText(1, entity.userKey)
            statement.bindText(2, entity.scope)
            statement.bindText(3, entity.key)
            statement.bindText(4, entity.payload)
            statement.bindLong(5, entity.updatedAt)
            statement.bindLong(6, entity.expiresAt)
        }
    }

    public override fun upsert(entity: PayloadCacheEntity): Unit = performBlocking(db, false, true) { _connection ->
        insertAdapterOfPayloadCacheEntity.insert(_connection, entity)
    }

    public override fun find(
        userKey: String,
        scope: String,
        key: String,
    ): PayloadCacheEntity? {
        // All three primary-key columns are matched, so at most one row can come back.
        val _sql: String = "SELECT * FROM payload_cache WHERE user_key = ? AND scope = ? AND key = ?"
        return performBlocking(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, userKey)
                _argIndex = 2
                _stmt.bindText(_argIndex, scope)
                _argIndex = 3
                _stmt.bindText(_argIndex, key)
                // SELECT * gives columns in schema order, so each index is looked up by name, and
                // a missing column throws.
                val _columnIndexOfUserKey: Int = getColumnIndexOrThrow(_stmt, "user_key")
                val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
                val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
                val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
                val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expires_at")
                val _result: PayloadCacheEntity?
                if (_stmt.step()) {
                    val _tmpUserKey: String
                    _tmpUserKey = _stmt.getText(_columnIndexOfUserKey)
                    val _tmpScope: String
                    _tmpScope = _stmt.getText(_columnIndexOfScope)
                    val _tmpKey: String
                    _tmpKey = _stmt.getText(_columnIndexOfKey)
                    val _tmpPayload: String
                    _tmpPayload = _stmt.getText(_columnIndexOfPayload)
                    val _tmpUpdatedAt: Long
                    _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
                    val _tmpExpiresAt: Long
                    _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
                    _result = PayloadCacheEntity(_tmpUserKey, _tmpScope, _tmpKey, _tmpPayload, _tmpUpdatedAt, _tmpExpiresAt)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public override fun countInScope(userKey: String, scope: String): Int {
        // COUNT(*) is read as a Long and narrowed to Int, and 0 is returned if no row is produced.
        val _sql: String = "SELECT COUNT(*) FROM payload_cache WHERE user_key = ? AND scope = ?"
        return performBlocking(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, userKey)
                _argIndex = 2
                _stmt.bindText(_argIndex, scope)
                val _result: Int
                if (_stmt.step()) {
                    _result = _stmt.getLong(0).toInt()
                } else {
                    _result = 0
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public override fun scopes(): List<PayloadScope> {
        // Indexes 0 and 1 follow the select list order. An empty table yields an empty list.
        val _sql: String = "SELECT DISTINCT user_key, scope FROM payload_cache"
        return performBlocking(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfUserKey: Int = 0
                val _columnIndexOfScope: Int = 1
                val _result: MutableList<PayloadScope> = mutableListOf()
                while (_stmt.step()) {
                    val _item: PayloadScope
                    val _tmpUserKey: String
                    _tmpUserKey = _stmt.getText(_columnIndexOfUserKey)
                    val _tmpScope: String
                    _tmpScope = _stmt.getText(_columnIndexOfScope)
                    _item = PayloadScope(_tmpUserKey, _tmpScope)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes every row with expires_at at or before now, in whatever unit callers store. For
     * example, with now=1000, rows expiring at 999 and 1000 go and a row expiring at 1001 stays.
     * getTotalChangedRows gives the count removed.
     */
    public override fun deleteExpired(now: Long): Int {
        val _sql: String = "DELETE FROM payload_cache WHERE expires_at <= ?"
        return performBlocking(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, now)
                _stmt.step()
                getTotalChangedRows(_connection)
            } finally {
                _stmt.close()
            }
        }
    }

    public override fun trimScopeToLru(
        userKey: String,
        scope: String,
        max: Int,
    ): Int {
        // This keeps the max rows of the scope with the newest updated_at and deletes the rest.
        // userKey and scope are bound twice, once for the outer DELETE and once for the subquery.
        // For example, five rows with updated_at 10 to 50 and max=3 keep 50, 40 and 30 and return
        // 2. With max=0 every row in the scope is deleted. A negative max means no limit in
        // SQLite, so nothing is deleted. The order among rows with equal updated_at is not fixed.
        val _sql: String = "DELETE FROM payload_cache WHERE user_key = ? AND scope = ? AND key NOT IN (SELECT key FROM payload_cache WHERE user_key = ? AND scope = ? ORDER BY updated_at DESC LIMIT ?)"
        return performBlocking(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, userKey)
                _argIndex = 2
                _stmt.bindText(_argIndex, scope)
                _argIndex = 3
                _stmt.bindText(_argIndex, userKey)
                _argIndex = 4
                _stmt.bindText(_argIndex, scope)
                _argIndex = 5
                _stmt.bindLong(_argIndex, max.toLong())
                _stmt.step()
                getTotalChangedRows(_connection)
            } finally {
                _stmt.close()
            }
        }
    }

    public override fun deleteAll(): Int {
        // Clears every user and scope and returns the number of rows removed.
        val _sql: String = "DELETE FROM payload_cache"
        return performBlocking(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
                getTotalChangedRows(_connection)
            } finally {
                _stmt.close()
            }
        }
    }

    public companion object {
        /**
         * No converters are needed because every column is a String or a Long.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}

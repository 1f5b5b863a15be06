/*
 * Implements CacheDatabase for Room. Its open delegate creates, drops and validates the
 * payload_cache table, its invalidation tracker watches only that table, and payloadCache() hands
 * out one lazily built DAO. When the database opens, createAllTables runs on a new file,
 * onValidateSchema compares the live table with the expected layout, and onOpen starts
 * invalidation tracking.
 */
package com.meldelor.sdk.core.storage

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("BooleanLiteralArgument", "NestedBlockDepth", "RemoveRedundantQualifierName", "UNUSED_ANONYMOUS_PARAMETER")
internal class CacheDatabase_Impl : CacheDatabase() {
    /**
     * Built on the first payloadCache() call and reused afterwards, so every caller of this
     * database instance shares one PayloadCacheDao_Impl.
     */
    private val _payloadCacheDao: Lazy<PayloadCacheDao> = lazy {
        PayloadCacheDao_Impl(this)
    }

    override fun createOpenDelegate(): RoomOpenDelegate {
        // The version argument matches CacheDatabase.VERSION, and the first hash is the same
        // string that createAllTables stores in room_master_table.
        val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "4482b1132728c58ed8f27e30e2d3f4c5", "a2764bf458d1e75b28dd15aa80f01607") {
            override fun createAllTables(connection: SQLiteConnection) {
                // The composite primary key (user_key, scope, key) allows one row per key within a
                // user's scope. IF NOT EXISTS leaves an existing table untouched.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `payload_cache` (`user_key` TEXT NOT NULL, `scope` TEXT NOT NULL, `key` TEXT NOT NULL, `payload` TEXT NOT NULL, `updated_at` INTEGER NOT NULL, `expires_at` INTEGER NOT NULL, PRIMARY KEY(`user_key`, `scope`, `key`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // INSERT OR REPLACE on a fixed id keeps a single row, holding the same hash that
                // is passed to RoomOpenDelegate above.
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4482b1132728c58ed8f27e30e2d3f4c5')")
            }

            // Drops only payload_cache and leaves room_master_table in place.
            override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `payload_cache`")
            }

            override fun onCreate(connection: SQLiteConnection) {
            }

            // Starts invalidation tracking on the opened connection so that writes to
            // payload_cache reach observers.
            override fun onOpen(connection: SQLiteConnection) {
                internalInitInvalidationTracker(connection)
            }

            override fun onPreMigrate(connection: SQLiteConnection) {
                dropFtsSyncTriggers(connection)
            }

            override fun onPostMigrate(connection: SQLiteConnection) {
            }

            // Builds the expected TableInfo from the entity layout and reads the live one from the
            // connection. When the two differ, it fails with both descriptions, so a table altered
            // outside this schema is rejected rather than used.
            override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                val _columnsPayloadCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
                // The fourth argument is the column's position in the primary key: 1 to 3 for
                // user_key, scope and key, and 0 for the other columns. The boolean marks NOT
                // NULL.
                _columnsPayloadCache.put("user_key", TableInfo.Column("user_key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsPayloadCache.put("scope", TableInfo.Column("scope", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsPayloadCache.put("key", TableInfo.Column("key", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsPayloadCache.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsPayloadCache.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsPayloadCache.put("expires_at", TableInfo.Column("expires_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                // The empty sets mean the live table must have no foreign keys and no indices
                // beyond its primary key.
                val _foreignKeysPayloadCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesPayloadCache: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoPayloadCache: TableInfo = TableInfo("payload_cache", _columnsPayloadCache, _foreignKeysPayloadCache, _indicesPayloadCache)
                val _existingPayloadCache: TableInfo = read(connection, "payload_cache")
                if (!_infoPayloadCache.equals(_existingPayloadCache)) {
                    return RoomOpenDelegate.ValidationResult(false, "payload_cache(com.meldelor.sdk.core.storage.PayloadCacheEntity).\n" +
                            " Expected:\n" + _infoPayloadCache + "\n" +
                            " Found:\n" + _existingPayloadCache)
                }
                return RoomOpenDelegate.ValidationResult(true, null)
            }
        }
        return _openDelegate
    }

    /**
     * Only payload_cache is tracked. The empty maps mean no shadow tables and no views map onto
     * it.
     */
    override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "payload_cache")
    }

    override fun clearAllTables() {
        // The false flag says no foreign keys are involved, and only payload_cache is cleared.
        super.performClear(false, "payload_cache")
    }

    /**
     * Reports the type converters PayloadCacheDao_Impl needs, keyed by the DAO class.
     */
    override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
        _typeConvertersMap.put(PayloadCacheDao::class, PayloadCacheDao_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    /**
     * No auto-migration specs or auto-migrations exist, so both methods return new empty
     * collections.
     */
    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
        return _autoMigrationSpecsSet
    }

    public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        val _autoMigrations: MutableList<Migration> = mutableListOf()
        return _autoMigrations
    }

    override fun payloadCache(): PayloadCacheDao = _payloadCacheDao.value
}

/*
 * Room database at schema version 1 whose only table holds PayloadCacheEntity rows, reached
 * through payloadCache().
 */
package com.meldelor.sdk.core.storage

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [PayloadCacheEntity::class],
    version = CacheDatabase.VERSION,
    exportSchema = false,
)
abstract class CacheDatabase : RoomDatabase() {
    abstract fun payloadCache(): PayloadCacheDao

    companion object {
        const val VERSION = 1
    }
}

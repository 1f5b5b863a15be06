/*
 * Room database for rooms, events, sync cursors, read cursors and drafts, at schema version 6.
 */
package com.meldelor.sdk.core.storage

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration

@Database(
    entities = [
        ImRoomEntity::class,
        EventEntity::class,
        SyncCursorEntity::class,
        RoomReadCursorEntity::class,
        RoomDraftEntity::class,
    ],
    version = CoreDatabase.VERSION,
    exportSchema = false,
)
abstract class CoreDatabase : RoomDatabase() {
    abstract fun events(): EventDao
    abstract fun rooms(): ImRoomDao
    abstract fun syncCursors(): SyncCursorDao
    abstract fun roomReadCursors(): RoomReadCursorDao
    abstract fun roomDrafts(): RoomDraftDao

    companion object {
        const val VERSION = 6

        /**
         * Lists every step from 1 to 6 in order, so a builder given this array can upgrade any
         * older version one step at a time.
         */
        val MIGRATIONS: Array<Migration> =
            arrayOf(
                MIGRATION_1_2,
                MIGRATION_2_3,
                MIGRATION_3_4,
                MIGRATION_4_5,
                MIGRATION_5_6,
            )
    }
}

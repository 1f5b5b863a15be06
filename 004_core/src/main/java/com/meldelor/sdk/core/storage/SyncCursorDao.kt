/*
 * Reads and writes each account's sync cursor token and can wipe all cursors.
 */
package com.meldelor.sdk.core.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SyncCursorDao {
    /**
     * Returns null when the account has no cursor row yet.
     */
    @Query("SELECT next_batch FROM sync_cursors WHERE user_key = :userKey")
    fun cursor(userKey: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(cursor: SyncCursorEntity)

    /**
     * Deletes every account's cursor and returns the number of rows removed.
     */
    @Query("DELETE FROM sync_cursors")
    fun deleteAll(): Int
}

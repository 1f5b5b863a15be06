/*
 * Declares the Room queries for per-user drafts in room_drafts, keyed by user_key and room_id. An
 * upsert replaces any existing draft for that pair.
 */
package com.meldelor.sdk.core.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface RoomDraftDao {
    @Query("SELECT * FROM room_drafts WHERE user_key = :userKey AND room_id = :roomId")
    fun find(userKey: String, roomId: String): RoomDraftEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(entity: RoomDraftEntity)

    @Query("DELETE FROM room_drafts WHERE user_key = :userKey AND room_id = :roomId")
    fun delete(userKey: String, roomId: String)

    @Query("SELECT * FROM room_drafts WHERE user_key = :userKey")
    fun allFor(userKey: String): List<RoomDraftEntity>

    /**
     * Removes all drafts of one user and returns the deleted row count.
     */
    @Query("DELETE FROM room_drafts WHERE user_key = :userKey")
    fun deleteAllFor(userKey: String): Int
}

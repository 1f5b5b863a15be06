/*
 * Room DAO over payload_cache rows identified by user_key, scope and key. upsert replaces any
 * conflicting row. find returns one entry or null. deleteExpired drops rows whose expires_at is at
 * or before now. scopes lists each distinct user_key/scope pair, the arguments countInScope and
 * trimScopeToLru take.
 */
package com.meldelor.sdk.core.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PayloadCacheDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(entity: PayloadCacheEntity)

    @Query("SELECT * FROM payload_cache WHERE user_key = :userKey AND scope = :scope AND key = :key")
    fun find(userKey: String, scope: String, key: String): PayloadCacheEntity?

    @Query("SELECT COUNT(*) FROM payload_cache WHERE user_key = :userKey AND scope = :scope")
    fun countInScope(userKey: String, scope: String): Int

    @Query("SELECT DISTINCT user_key, scope FROM payload_cache")
    fun scopes(): List<PayloadScope>

    @Query("DELETE FROM payload_cache WHERE expires_at <= :now")
    fun deleteExpired(now: Long): Int

    @Query(
        "DELETE FROM payload_cache WHERE user_key = :userKey AND scope = :scope AND key NOT IN " +
            "(SELECT key FROM payload_cache WHERE user_key = :userKey AND scope = :scope ORDER BY updated_at DESC LIMIT :max)",
    )
    /**
     * Keeps the max most recently updated keys in the scope and returns the deleted count; e.g.
     * 130 rows with max 100 delete 30.
     */
    fun trimScopeToLru(userKey: String, scope: String, max: Int): Int

    @Query("DELETE FROM payload_cache")
    fun deleteAll(): Int
}

/*
 * Opens the SDK's two Room databases as files under the app's files directory, but only after
 * MainProcessGuard.allowOpen approves the database name. The OrNull variants return null when the
 * guard refuses. openCore and openCache wrap them and fall back to an in-memory database of the
 * same class, so callers always get an instance, though its data is lost when the process ends.
 * The core database applies CoreDatabase.MIGRATIONS and is wiped only on downgrade. The cache
 * database is wiped on any migration gap.
 */
package com.meldelor.sdk.core.storage

import android.content.Context
import androidx.room.Room

/**
 * SDK 数据库入口。两类库分开：
 *  - [CORE_DB_NAME]：core 库，按 [CoreDatabase.MIGRATIONS] 迁移；
 *  - [CACHE_DB_NAME]：可重建的缓存库，结构不兼容时直接重建。
 *
 * 任一 `open*` 调用都会先过 [MainProcessGuard.allowOpen]。
 */
object MeldelorDatabases {

    /**
     * Each name serves as both the guard key and the file name, so renaming one leaves the
     * existing file behind.
     */
    const val CORE_DB_NAME = "meldelor_core.db"
    const val CACHE_DB_NAME = "meldelor_cache.db"

    fun isMainProcess(context: Context): Boolean = MainProcessGuard.isMainProcess(context)

    /** 打开 core 库；守卫不允许打开时退回内存库。 */
    fun openCore(context: Context): CoreDatabase = openCoreOrNull(context)
        ?: Room.inMemoryDatabaseBuilder(context.applicationContext, CoreDatabase::class.java).build()

    /** 打开 cache 库；守卫不允许打开时退回内存库。 */
    fun openCache(context: Context): CacheDatabase = openCacheOrNull(context)
        ?: Room.inMemoryDatabaseBuilder(context.applicationContext, CacheDatabase::class.java).build()

    /**
     * 打开 core 库；守卫不允许打开时返回 null（不开库）。
     */
    fun openCoreOrNull(context: Context): CoreDatabase? {
        if (!MainProcessGuard.allowOpen(context, CORE_DB_NAME)) return null
        // An absolute path under filesDir makes Room use this file instead of its default database
        // directory.
        val path = context.filesDir.resolve(CORE_DB_NAME).absolutePath
        // The application context keeps the database from holding on to a caller's Activity.
        return Room.databaseBuilder(context.applicationContext, CoreDatabase::class.java, path)
            .addMigrations(*CoreDatabase.MIGRATIONS)
            .fallbackToDestructiveMigrationOnDowngrade(true)
            .build()
    }

    /** 打开 cache 库；守卫不允许打开时返回 null。 */
    fun openCacheOrNull(context: Context): CacheDatabase? {
        if (!MainProcessGuard.allowOpen(context, CACHE_DB_NAME)) return null
        val path = context.filesDir.resolve(CACHE_DB_NAME).absolutePath
        return Room.databaseBuilder(context.applicationContext, CacheDatabase::class.java, path)
            .fallbackToDestructiveMigration(true)                  // cache 可丢，重建即可
            .fallbackToDestructiveMigrationOnDowngrade(true)
            .build()
    }
}

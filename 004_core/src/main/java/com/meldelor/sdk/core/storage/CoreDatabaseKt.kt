/*
 * Defines five Migration objects, each moving the core schema up one version, from 1 to 6. Every
 * step up to version 5 only adds nullable columns to rooms, so existing rows get NULL in them. The
 * step from 5 to 6 creates the room_drafts table. JvmName fixes the Java class name that holds
 * these properties.
 */
@file:JvmName("CoreDatabaseKt")

package com.meldelor.sdk.core.storage

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Core DB 迁移：与 [CoreDatabase.VERSION] 对齐。
 */
@Suppress("MagicNumber")
val MIGRATION_1_2 =
    object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // 新增 per-room 最早保留的 order 列。
            db.execSQL("ALTER TABLE rooms ADD COLUMN earliest_kept_order INTEGER")
        }
    }

/** 房间元数据：持久化 kind / displayName。 */
@Suppress("MagicNumber")
val MIGRATION_2_3 =
    object : Migration(2, 3) {
        // Two statements are used because SQLite's ALTER TABLE adds only one column per statement.
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE rooms ADD COLUMN kind TEXT")
            db.execSQL("ALTER TABLE rooms ADD COLUMN display_name TEXT")
        }
    }

/** 房间列表可见性：持久化 hiddenFromRoomList。 */
@Suppress("MagicNumber")
val MIGRATION_3_4 =
    object : Migration(3, 4) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE rooms ADD COLUMN hidden_from_room_list INTEGER")
        }
    }

/** 房间头像：持久化 avatarUrl。 */
@Suppress("MagicNumber")
val MIGRATION_4_5 =
    object : Migration(4, 5) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE rooms ADD COLUMN avatar_url TEXT")
        }
    }

/** 草稿持久化：每个 userKey 的每个房间一条草稿。 */
@Suppress("MagicNumber")
val MIGRATION_5_6 =
    object : Migration(5, 6) {
        // The composite key (user_key, room_id) allows one draft per user per room. IF NOT EXISTS
        // leaves an existing table as it is.
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `room_drafts` (" +
                    "`user_key` TEXT NOT NULL, " +
                    "`room_id` TEXT NOT NULL, " +
                    "`body` TEXT NOT NULL, " +
                    "`updated_at` INTEGER NOT NULL, " +
                    "PRIMARY KEY(`user_key`, `room_id`))",
            )
        }
    }

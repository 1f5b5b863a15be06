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
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated("androidx.room.RoomProcessor")
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class CoreDatabase_Impl : CoreDatabase() {
  private val _eventDao: Lazy<EventDao> = lazy {
    EventDao_Impl(this)
  }

  private val _imRoomDao: Lazy<ImRoomDao> = lazy {
    ImRoomDao_Impl(this)
  }

  private val _syncCursorDao: Lazy<SyncCursorDao> = lazy {
    SyncCursorDao_Impl(this)
  }

  private val _roomReadCursorDao: Lazy<RoomReadCursorDao> = lazy {
    RoomReadCursorDao_Impl(this)
  }

  private val _roomDraftDao: Lazy<RoomDraftDao> = lazy {
    RoomDraftDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(6,
        "8eefb03953a118618d7337f6bdb0e4d8", "b2212ddda9ce7fa6591ea773a2090924") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `rooms` (`user_key` TEXT NOT NULL, `room_id` TEXT NOT NULL, `updated_at` INTEGER NOT NULL, `earliest_kept_order` INTEGER, `kind` TEXT, `display_name` TEXT, `hidden_from_room_list` INTEGER, `avatar_url` TEXT, PRIMARY KEY(`user_key`, `room_id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `events` (`user_key` TEXT NOT NULL, `event_id` TEXT NOT NULL, `room_id` TEXT NOT NULL, `stream_order` INTEGER NOT NULL, `type` TEXT NOT NULL, `sender` TEXT NOT NULL, `origin_server_ts` INTEGER NOT NULL, `txn_id` TEXT, `content` TEXT NOT NULL, `local_status` TEXT NOT NULL, PRIMARY KEY(`user_key`, `event_id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_events_user_key_room_id_stream_order` ON `events` (`user_key`, `room_id`, `stream_order`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_cursors` (`user_key` TEXT NOT NULL, `next_batch` TEXT NOT NULL, PRIMARY KEY(`user_key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `room_read_cursors` (`user_key` TEXT NOT NULL, `room_id` TEXT NOT NULL, `read_up_to_order` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, PRIMARY KEY(`user_key`, `room_id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `room_drafts` (`user_key` TEXT NOT NULL, `room_id` TEXT NOT NULL, `body` TEXT NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`user_key`, `room_id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8eefb03953a118618d7337f6bdb0e4d8')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `rooms`")
        connection.execSQL("DROP TABLE IF EXISTS `events`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_cursors`")
        connection.execSQL("DROP TABLE IF EXISTS `room_read_cursors`")
        connection.execSQL("DROP TABLE IF EXISTS `room_drafts`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsRooms: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRooms.put("user_key", TableInfo.Column("user_key", "TEXT", true, 1, null, 1))
        _columnsRooms.put("room_id", TableInfo.Column("room_id", "TEXT", true, 2, null, 1))
        _columnsRooms.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, 1))
        _columnsRooms.put("earliest_kept_order", TableInfo.Column("earliest_kept_order", "INTEGER", false, 0, null, 1))
        _columnsRooms.put("kind", TableInfo.Column("kind", "TEXT", false, 0, null, 1))
        _columnsRooms.put("display_name", TableInfo.Column("display_name", "TEXT", false, 0, null, 1))
        _columnsRooms.put("hidden_from_room_list", TableInfo.Column("hidden_from_room_list", "INTEGER", false, 0, null, 1))
        _columnsRooms.put("avatar_url", TableInfo.Column("avatar_url", "TEXT", false, 0, null, 1))
        val _foreignKeysRooms: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRooms: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRooms: TableInfo = TableInfo("rooms", _columnsRooms, _foreignKeysRooms, _indicesRooms)
        val _existingRooms: TableInfo = read(connection, "rooms")
        if (!_infoRooms.equals(_existingRooms)) {
          return ValidationResult(false, """
              |rooms(com.meldelor.sdk.core.storage.ImRoomEntity).
              | Expected:
              |""".trimMargin() + _infoRooms + """
              |
              | Found:
              |""".trimMargin() + _existingRooms)
        }
        val _columnsEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEvents.put("user_key", TableInfo.Column("user_key", "TEXT", true, 1, null, 1))
        _columnsEvents.put("event_id", TableInfo.Column("event_id", "TEXT", true, 2, null, 1))
        _columnsEvents.put("room_id", TableInfo.Column("room_id", "TEXT", true, 0, null, 1))
        _columnsEvents.put("stream_order", TableInfo.Column("stream_order", "INTEGER", true, 0, null, 1))
        _columnsEvents.put("type", TableInfo.Column("type", "TEXT", true, 0, null, 1))
        _columnsEvents.put("sender", TableInfo.Column("sender", "TEXT", true, 0, null, 1))
        _columnsEvents.put("origin_server_ts", TableInfo.Column("origin_server_ts", "INTEGER", true, 0, null, 1))
        _columnsEvents.put("txn_id", TableInfo.Column("txn_id", "TEXT", false, 0, null, 1))
        _columnsEvents.put("content", TableInfo.Column("content", "TEXT", true, 0, null, 1))
        _columnsEvents.put("local_status", TableInfo.Column("local_status", "TEXT", true, 0, null, 1))
        val _foreignKeysEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesEvents.add(TableInfo.Index("index_events_user_key_room_id_stream_order", false,
            listOf("user_key", "room_id", "stream_order"), listOf("ASC", "ASC", "ASC")))
        val _infoEvents: TableInfo = TableInfo("events", _columnsEvents, _foreignKeysEvents, _indicesEvents)
        val _existingEvents: TableInfo = read(connection, "events")
        if (!_infoEvents.equals(_existingEvents)) {
          return ValidationResult(false, """
              |events(com.meldelor.sdk.core.storage.EventEntity).
              | Expected:
              |""".trimMargin() + _infoEvents + """
              |
              | Found:
              |""".trimMargin() + _existingEvents)
        }
        val _columnsSyncCursors: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncCursors.put("user_key", TableInfo.Column("user_key", "TEXT", true, 1, null, 1))
        _columnsSyncCursors.put("next_batch", TableInfo.Column("next_batch", "TEXT", true, 0, null, 1))
        val _foreignKeysSyncCursors: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncCursors: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncCursors: TableInfo = TableInfo("sync_cursors", _columnsSyncCursors,
            _foreignKeysSyncCursors, _indicesSyncCursors)
        val _existingSyncCursors: TableInfo = read(connection, "sync_cursors")
        if (!_infoSyncCursors.equals(_existingSyncCursors)) {
          return ValidationResult(false, """
              |sync_cursors(com.meldelor.sdk.core.storage.SyncCursorEntity).
              | Expected:
              |""".trimMargin() + _infoSyncCursors + """
              |
              | Found:
              |""".trimMargin() + _existingSyncCursors)
        }
        val _columnsRoomReadCursors: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRoomReadCursors.put("user_key", TableInfo.Column("user_key", "TEXT", true, 1, null,
            1))
        _columnsRoomReadCursors.put("room_id", TableInfo.Column("room_id", "TEXT", true, 2, null, 1))
        _columnsRoomReadCursors.put("read_up_to_order", TableInfo.Column("read_up_to_order",
            "INTEGER", true, 0, null, 1))
        _columnsRoomReadCursors.put("dirty", TableInfo.Column("dirty", "INTEGER", true, 0, null, 1))
        val _foreignKeysRoomReadCursors: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRoomReadCursors: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRoomReadCursors: TableInfo = TableInfo("room_read_cursors", _columnsRoomReadCursors,
            _foreignKeysRoomReadCursors, _indicesRoomReadCursors)
        val _existingRoomReadCursors: TableInfo = read(connection, "room_read_cursors")
        if (!_infoRoomReadCursors.equals(_existingRoomReadCursors)) {
          return ValidationResult(false, """
              |room_read_cursors(com.meldelor.sdk.core.storage.RoomReadCursorEntity).
              | Expected:
              |""".trimMargin() + _infoRoomReadCursors + """
              |
              | Found:
              |""".trimMargin() + _existingRoomReadCursors)
        }
        val _columnsRoomDrafts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRoomDrafts.put("user_key", TableInfo.Column("user_key", "TEXT", true, 1, null, 1))
        _columnsRoomDrafts.put("room_id", TableInfo.Column("room_id", "TEXT", true, 2, null, 1))
        _columnsRoomDrafts.put("body", TableInfo.Column("body", "TEXT", true, 0, null, 1))
        _columnsRoomDrafts.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null,
            1))
        val _foreignKeysRoomDrafts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRoomDrafts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRoomDrafts: TableInfo = TableInfo("room_drafts", _columnsRoomDrafts,
            _foreignKeysRoomDrafts, _indicesRoomDrafts)
        val _existingRoomDrafts: TableInfo = read(connection, "room_drafts")
        if (!_infoRoomDrafts.equals(_existingRoomDrafts)) {
          return ValidationResult(false, """
              |room_drafts(com.meldelor.sdk.core.storage.RoomDraftEntity).
              | Expected:
              |""".trimMargin() + _infoRoomDrafts + """
              |
              | Found:
              |""".trimMargin() + _existingRoomDrafts)
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "rooms", "events", "sync_cursors",
        "room_read_cursors", "room_drafts")
  }

  public override fun clearAllTables() {
    super.performClear(false, "rooms", "events", "sync_cursors", "room_read_cursors", "room_drafts")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(EventDao::class, EventDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ImRoomDao::class, ImRoomDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SyncCursorDao::class, SyncCursorDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RoomReadCursorDao::class, RoomReadCursorDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RoomDraftDao::class, RoomDraftDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs:
      Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun events(): EventDao = _eventDao.value

  public override fun rooms(): ImRoomDao = _imRoomDao.value

  public override fun syncCursors(): SyncCursorDao = _syncCursorDao.value

  public override fun roomReadCursors(): RoomReadCursorDao = _roomReadCursorDao.value

  public override fun roomDrafts(): RoomDraftDao = _roomDraftDao.value
}

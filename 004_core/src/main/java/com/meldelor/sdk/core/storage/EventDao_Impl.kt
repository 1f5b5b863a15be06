/*
 * Implements EventDao over a Room database whose `events` table holds chat events tagged with a
 * user key and a room id. Each method prepares one SQL statement, binds its arguments by position,
 * steps it and closes it in a finally block. Writes go through one insert-or-replace adapter built
 * in the constructor, or through UPDATE and DELETE statements, and run inside a transaction; reads
 * run read-only without one. Within a room, rows are ordered by stream_order, and local_status
 * marks rows as 'synced' or as local states such as 'sending' and 'failed'. Every statement
 * filters by a user key except countPendingAllUsers and deleteAllSynced, which cover the whole
 * table.
 */
package com.meldelor.sdk.core.storage

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(
  "CAST_NEVER_SUCCEEDS",
  "UNCHECKED_CAST",
  "LocalVariableName",
  "REDUNDANT_PROJECTION",
  "RemoveExplicitTypeArguments",
)
/**
 * Implements EventDao over the given database, which supplies a connection for each call through
 * performBlocking.
 */
public class EventDao_Impl(
  __db: RoomDatabase,
) : EventDao {
  /**
   * Every method runs its statement on a connection from this database, and each call takes its
   * own connection.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by both upsert methods, so the insert SQL and its binding logic
   * live in one place.
   */
  private val __insertAdapterOfEventEntity: EntityInsertAdapter<EventEntity>
  init {
    this.__db = __db
    // INSERT OR REPLACE means a row that clashes with an existing row on a uniqueness constraint
    // of the table deletes that row and takes its place, so re-inserting an event overwrites it
    // instead of failing.
    this.__insertAdapterOfEventEntity = object : EntityInsertAdapter<EventEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `events` (`user_key`,`event_id`,`room_id`,`stream_order`,`type`,`sender`,`origin_server_ts`,`txn_id`,`content`,`local_status`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Placeholder positions 1 to 10 follow the column list in createQuery, so adding or
      // reordering a column means changing both the SQL and these bind calls together.
      protected override fun bind(statement: SQLiteStatement, entity: EventEntity) {
        statement.bindText(1, entity.userKey)
        statement.bindText(2, entity.eventId)
        statement.bindText(3, entity.roomId)
        statement.bindLong(4, entity.streamOrder)
        statement.bindText(5, entity.type)
        statement.bindText(6, entity.sender)
        statement.bindLong(7, entity.originServerTs)
        // txn_id is the only nullable column here, so it is the only one that needs an explicit
        // bindNull when the entity carries no transaction id.
        val _tmpTxnId: String? = entity.txnId
        if (_tmpTxnId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpTxnId)
        }
        statement.bindText(9, entity.content)
        statement.bindText(10, entity.localStatus)
      }
    }
  }

  /**
   * The whole list is written inside one transaction, so an exception on any row rolls back the
   * rows written before it in the same call; an empty list writes nothing.
   */
  public override fun upsert(events: List<EventEntity>) {
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfEventEntity.insert(_connection, events)
    }
  }

  /**
   * Writes a single entity through the same adapter and conflict rule as upsert.
   */
  public override fun upsertOne(event: EventEntity) {
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfEventEntity.insert(_connection, event)
    }
  }

  /**
   * Counts the rows stored for one user across all rooms and all local statuses.
   */
  public override fun count(userKey: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM events WHERE user_key = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userKey)
        val _result: Int
        // COUNT(*) always yields exactly one row, so the 0 branch is only a fallback; the count is
        // read as a Long and narrowed to Int.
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

  /**
   * Same as count, but limited to one room of the user.
   */
  public override fun countInRoom(userKey: String, roomId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM events WHERE user_key = ? AND room_id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, roomId)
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

  /**
   * Returns every event of the room in ascending stream_order, loaded in full into a list; an
   * empty room gives an empty list.
   */
  public override fun eventsInRoom(userKey: String, roomId: String): List<EventEntity> {
    val _sql: String =
        "SELECT * FROM events WHERE user_key = ? AND room_id = ? ORDER BY stream_order ASC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, roomId)
        // Columns are looked up by name because SELECT * fixes no column order; a missing column
        // throws before any row is read.
        val _columnIndexOfUserKey: Int = getColumnIndexOrThrow(_stmt, "user_key")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "event_id")
        val _columnIndexOfRoomId: Int = getColumnIndexOrThrow(_stmt, "room_id")
        val _columnIndexOfStreamOrder: Int = getColumnIndexOrThrow(_stmt, "stream_order")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfOriginServerTs: Int = getColumnIndexOrThrow(_stmt, "origin_server_ts")
        val _columnIndexOfTxnId: Int = getColumnIndexOrThrow(_stmt, "txn_id")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfLocalStatus: Int = getColumnIndexOrThrow(_stmt, "local_status")
        val _result: MutableList<EventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: EventEntity
          val _tmpUserKey: String
          _tmpUserKey = _stmt.getText(_columnIndexOfUserKey)
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpRoomId: String
          _tmpRoomId = _stmt.getText(_columnIndexOfRoomId)
          val _tmpStreamOrder: Long
          _tmpStreamOrder = _stmt.getLong(_columnIndexOfStreamOrder)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpOriginServerTs: Long
          _tmpOriginServerTs = _stmt.getLong(_columnIndexOfOriginServerTs)
          // txn_id is checked with isNull before reading, so a stored NULL becomes a Kotlin null
          // instead of text.
          val _tmpTxnId: String?
          if (_stmt.isNull(_columnIndexOfTxnId)) {
            _tmpTxnId = null
          } else {
            _tmpTxnId = _stmt.getText(_columnIndexOfTxnId)
          }
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpLocalStatus: String
          _tmpLocalStatus = _stmt.getText(_columnIndexOfLocalStatus)
          // The arguments are positional and must match the order of the EventEntity constructor
          // parameters.
          _item = EventEntity(_tmpUserKey,_tmpEventId,_tmpRoomId,_tmpStreamOrder,_tmpType,_tmpSender,_tmpOriginServerTs,_tmpTxnId,_tmpContent,_tmpLocalStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the stream_order of the row that has offset newer rows ahead of it in the room, found
   * by sorting newest first and skipping offset rows. For example, with stream orders 1 to 10 and
   * offset 3, the rows 10, 9 and 8 are skipped and 7 is returned. It returns null when the room
   * has offset rows or fewer.
   */
  public override fun thresholdOrder(
    userKey: String,
    roomId: String,
    offset: Int,
  ): Long? {
    val _sql: String =
        "SELECT stream_order FROM events WHERE user_key = ? AND room_id = ? ORDER BY stream_order DESC LIMIT 1 OFFSET ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, roomId)
        _argIndex = 3
        // The offset is bound as a placeholder, so its value comes from the caller and is not
        // written into the SQL text.
        _stmt.bindLong(_argIndex, offset.toLong())
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Gives the lowest stream_order in the room. MIN over no rows still returns one row holding
   * NULL, so an empty room gives null through the isNull check, not through the missing-row
   * branch.
   */
  public override fun minOrder(userKey: String, roomId: String): Long? {
    val _sql: String = "SELECT MIN(stream_order) FROM events WHERE user_key = ? AND room_id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, roomId)
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Gives the highest stream_order in the room; an empty room yields a NULL aggregate and
   * therefore null.
   */
  public override fun maxOrder(userKey: String, roomId: String): Long? {
    val _sql: String = "SELECT MAX(stream_order) FROM events WHERE user_key = ? AND room_id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, roomId)
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds the event of a room that carries the given transaction id, or null if there is none.
   * With no ORDER BY, SQLite does not specify which row LIMIT 1 keeps when several rows share the
   * transaction id.
   */
  public override fun byTxn(
    userKey: String,
    roomId: String,
    txnId: String,
  ): EventEntity? {
    val _sql: String =
        "SELECT * FROM events WHERE user_key = ? AND room_id = ? AND txn_id = ? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, roomId)
        _argIndex = 3
        _stmt.bindText(_argIndex, txnId)
        val _columnIndexOfUserKey: Int = getColumnIndexOrThrow(_stmt, "user_key")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "event_id")
        val _columnIndexOfRoomId: Int = getColumnIndexOrThrow(_stmt, "room_id")
        val _columnIndexOfStreamOrder: Int = getColumnIndexOrThrow(_stmt, "stream_order")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfOriginServerTs: Int = getColumnIndexOrThrow(_stmt, "origin_server_ts")
        val _columnIndexOfTxnId: Int = getColumnIndexOrThrow(_stmt, "txn_id")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfLocalStatus: Int = getColumnIndexOrThrow(_stmt, "local_status")
        val _result: EventEntity?
        if (_stmt.step()) {
          val _tmpUserKey: String
          _tmpUserKey = _stmt.getText(_columnIndexOfUserKey)
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpRoomId: String
          _tmpRoomId = _stmt.getText(_columnIndexOfRoomId)
          val _tmpStreamOrder: Long
          _tmpStreamOrder = _stmt.getLong(_columnIndexOfStreamOrder)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpOriginServerTs: Long
          _tmpOriginServerTs = _stmt.getLong(_columnIndexOfOriginServerTs)
          val _tmpTxnId: String?
          if (_stmt.isNull(_columnIndexOfTxnId)) {
            _tmpTxnId = null
          } else {
            _tmpTxnId = _stmt.getText(_columnIndexOfTxnId)
          }
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpLocalStatus: String
          _tmpLocalStatus = _stmt.getText(_columnIndexOfLocalStatus)
          _result = EventEntity(_tmpUserKey,_tmpEventId,_tmpRoomId,_tmpStreamOrder,_tmpType,_tmpSender,_tmpOriginServerTs,_tmpTxnId,_tmpContent,_tmpLocalStatus)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the newest event of the room by stream_order, skipping the five listed event types, so
   * those types never count as the latest message. It returns null when the room holds only those
   * types or nothing.
   */
  public override fun latestMessage(userKey: String, roomId: String): EventEntity? {
    val _sql: String =
        "SELECT * FROM events WHERE user_key = ? AND room_id = ? AND type NOT IN ('app.agent.typing', 'app.quota.update', 'app.memory.created', 'app.agent.streaming', 'app.suggested_chips.update') ORDER BY stream_order DESC LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, roomId)
        val _columnIndexOfUserKey: Int = getColumnIndexOrThrow(_stmt, "user_key")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "event_id")
        val _columnIndexOfRoomId: Int = getColumnIndexOrThrow(_stmt, "room_id")
        val _columnIndexOfStreamOrder: Int = getColumnIndexOrThrow(_stmt, "stream_order")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfOriginServerTs: Int = getColumnIndexOrThrow(_stmt, "origin_server_ts")
        val _columnIndexOfTxnId: Int = getColumnIndexOrThrow(_stmt, "txn_id")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfLocalStatus: Int = getColumnIndexOrThrow(_stmt, "local_status")
        val _result: EventEntity?
        if (_stmt.step()) {
          val _tmpUserKey: String
          _tmpUserKey = _stmt.getText(_columnIndexOfUserKey)
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpRoomId: String
          _tmpRoomId = _stmt.getText(_columnIndexOfRoomId)
          val _tmpStreamOrder: Long
          _tmpStreamOrder = _stmt.getLong(_columnIndexOfStreamOrder)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpOriginServerTs: Long
          _tmpOriginServerTs = _stmt.getLong(_columnIndexOfOriginServerTs)
          val _tmpTxnId: String?
          if (_stmt.isNull(_columnIndexOfTxnId)) {
            _tmpTxnId = null
          } else {
            _tmpTxnId = _stmt.getText(_columnIndexOfTxnId)
          }
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpLocalStatus: String
          _tmpLocalStatus = _stmt.getText(_columnIndexOfLocalStatus)
          _result = EventEntity(_tmpUserKey,_tmpEventId,_tmpRoomId,_tmpStreamOrder,_tmpType,_tmpSender,_tmpOriginServerTs,_tmpTxnId,_tmpContent,_tmpLocalStatus)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts events after the read marker that came from someone else. Only the two listed types
   * count, rows sent by selfSender are left out, and stream_order must be strictly greater than
   * readUpTo. For example, with readUpTo 5 and messages from others at orders 5, 6 and 7, the
   * count is 2.
   */
  public override fun unreadCount(
    userKey: String,
    roomId: String,
    selfSender: String,
    readUpTo: Long,
  ): Int {
    val _sql: String =
        "SELECT COUNT(*) FROM events WHERE user_key = ? AND room_id = ? AND type IN ('m.room.message', 'app.system.notice') AND sender <> ? AND stream_order > ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, roomId)
        _argIndex = 3
        _stmt.bindText(_argIndex, selfSender)
        _argIndex = 4
        _stmt.bindLong(_argIndex, readUpTo)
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

  /**
   * Lists the user's rows in 'sending' or 'failed' state across all rooms, oldest first by
   * stream_order; rows in any other non-synced status are not returned.
   */
  public override fun pendingSends(userKey: String): List<EventEntity> {
    val _sql: String =
        "SELECT * FROM events WHERE user_key = ? AND local_status IN ('sending', 'failed') ORDER BY stream_order ASC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userKey)
        val _columnIndexOfUserKey: Int = getColumnIndexOrThrow(_stmt, "user_key")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "event_id")
        val _columnIndexOfRoomId: Int = getColumnIndexOrThrow(_stmt, "room_id")
        val _columnIndexOfStreamOrder: Int = getColumnIndexOrThrow(_stmt, "stream_order")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfOriginServerTs: Int = getColumnIndexOrThrow(_stmt, "origin_server_ts")
        val _columnIndexOfTxnId: Int = getColumnIndexOrThrow(_stmt, "txn_id")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfLocalStatus: Int = getColumnIndexOrThrow(_stmt, "local_status")
        val _result: MutableList<EventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: EventEntity
          val _tmpUserKey: String
          _tmpUserKey = _stmt.getText(_columnIndexOfUserKey)
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpRoomId: String
          _tmpRoomId = _stmt.getText(_columnIndexOfRoomId)
          val _tmpStreamOrder: Long
          _tmpStreamOrder = _stmt.getLong(_columnIndexOfStreamOrder)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpOriginServerTs: Long
          _tmpOriginServerTs = _stmt.getLong(_columnIndexOfOriginServerTs)
          val _tmpTxnId: String?
          if (_stmt.isNull(_columnIndexOfTxnId)) {
            _tmpTxnId = null
          } else {
            _tmpTxnId = _stmt.getText(_columnIndexOfTxnId)
          }
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpLocalStatus: String
          _tmpLocalStatus = _stmt.getText(_columnIndexOfLocalStatus)
          _item = EventEntity(_tmpUserKey,_tmpEventId,_tmpRoomId,_tmpStreamOrder,_tmpType,_tmpSender,_tmpOriginServerTs,_tmpTxnId,_tmpContent,_tmpLocalStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts rows of every user whose local_status is anything other than 'synced'. This is wider
   * than pendingSends, which matches only 'sending' and 'failed'.
   */
  public override fun countPendingAllUsers(): Int {
    val _sql: String = "SELECT COUNT(*) FROM events WHERE local_status <> 'synced'"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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

  /**
   * Like latestMessage, but only rows not yet 'synced' are considered, so it returns the newest
   * outstanding local row of the room outside the five excluded types.
   */
  public override fun latestPendingOutbound(userKey: String, roomId: String): EventEntity? {
    val _sql: String =
        "SELECT * FROM events WHERE user_key = ? AND room_id = ? AND local_status <> 'synced' AND type NOT IN ('app.agent.typing', 'app.quota.update', 'app.memory.created', 'app.agent.streaming', 'app.suggested_chips.update') ORDER BY stream_order DESC LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, roomId)
        val _columnIndexOfUserKey: Int = getColumnIndexOrThrow(_stmt, "user_key")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "event_id")
        val _columnIndexOfRoomId: Int = getColumnIndexOrThrow(_stmt, "room_id")
        val _columnIndexOfStreamOrder: Int = getColumnIndexOrThrow(_stmt, "stream_order")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfOriginServerTs: Int = getColumnIndexOrThrow(_stmt, "origin_server_ts")
        val _columnIndexOfTxnId: Int = getColumnIndexOrThrow(_stmt, "txn_id")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfLocalStatus: Int = getColumnIndexOrThrow(_stmt, "local_status")
        val _result: EventEntity?
        if (_stmt.step()) {
          val _tmpUserKey: String
          _tmpUserKey = _stmt.getText(_columnIndexOfUserKey)
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpRoomId: String
          _tmpRoomId = _stmt.getText(_columnIndexOfRoomId)
          val _tmpStreamOrder: Long
          _tmpStreamOrder = _stmt.getLong(_columnIndexOfStreamOrder)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpOriginServerTs: Long
          _tmpOriginServerTs = _stmt.getLong(_columnIndexOfOriginServerTs)
          val _tmpTxnId: String?
          if (_stmt.isNull(_columnIndexOfTxnId)) {
            _tmpTxnId = null
          } else {
            _tmpTxnId = _stmt.getText(_columnIndexOfTxnId)
          }
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpLocalStatus: String
          _tmpLocalStatus = _stmt.getText(_columnIndexOfLocalStatus)
          _result = EventEntity(_tmpUserKey,_tmpEventId,_tmpRoomId,_tmpStreamOrder,_tmpType,_tmpSender,_tmpOriginServerTs,_tmpTxnId,_tmpContent,_tmpLocalStatus)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts only rows in the exact 'failed' status for one room; 'sending' rows are left out.
   */
  public override fun failedCount(userKey: String, roomId: String): Int {
    val _sql: String =
        "SELECT COUNT(*) FROM events WHERE user_key = ? AND room_id = ? AND local_status = 'failed'"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, roomId)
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

  /**
   * Deletes synced rows of the room whose stream_order is strictly below threshold and returns how
   * many were removed. For example, with synced rows at orders 1 to 10 and threshold 7, rows 1 to
   * 6 go and 7 to 10 stay. Rows in any other status are kept whatever their order.
   */
  public override fun deleteSyncedBelow(
    userKey: String,
    roomId: String,
    threshold: Long,
  ): Int {
    val _sql: String =
        "DELETE FROM events WHERE user_key = ? AND room_id = ? AND local_status = 'synced' AND stream_order < ?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, roomId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, threshold)
        // step runs the DELETE; the row count is then read from the same connection, which reports
        // the changes made by the most recent statement.
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the status of one event, matched by user key and event id without regard to room; if no
   * row matches, nothing changes and no error is raised.
   */
  public override fun setLocalStatus(
    userKey: String,
    eventId: String,
    status: String,
  ) {
    val _sql: String =
        "UPDATE events SET local_status = ? WHERE user_key = ? AND event_id = ?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindText(_argIndex, userKey)
        _argIndex = 3
        _stmt.bindText(_argIndex, eventId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes by user key and event id without a room filter; a missing row is not an error.
   */
  public override fun deleteByEventId(userKey: String, eventId: String) {
    val _sql: String = "DELETE FROM events WHERE user_key = ? AND event_id = ?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, eventId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears synced rows of every user and every room, keeps all non-synced rows, and returns the
   * number deleted.
   */
  public override fun deleteAllSynced(): Int {
    val _sql: String = "DELETE FROM events WHERE local_status = 'synced'"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  // Removes unsynced local echoes whose transaction id already has a synced copy in the same room.
  public override fun deleteSupersededEchoes(userKey: String): Int {
    // In the subquery, events.room_id and events.txn_id refer to the outer row being tested, so a
    // row is deleted only when a synced row of the same user, room and transaction id exists. Rows
    // with a NULL or empty txn_id are never deleted here.
    val _sql: String =
        "DELETE FROM events WHERE user_key = ? AND local_status <> 'synced' AND txn_id IS NOT NULL AND txn_id <> '' AND EXISTS (SELECT 1 FROM events t WHERE t.user_key = ? AND t.room_id = events.room_id AND t.txn_id = events.txn_id AND t.local_status = 'synced')"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userKey)
        _argIndex = 2
        // The same user key is bound twice because it fills two placeholders, one in the outer
        // WHERE and one in the correlated subquery.
        _stmt.bindText(_argIndex, userKey)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports no type converters, since every column is read and bound directly as text or a long.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

/*
 * Implements RoomReadCursorDao directly with SQLite statements on a RoomDatabase. Every method
 * runs its work inside performBlocking. Writes go through one insert adapter built in init. Reads
 * prepare a statement, bind user key and room id by position, step once and close the statement in
 * a finally block. The dirty flag is stored as an integer, 1 or 0.
 */
package com.meldelor.sdk.core.storage

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class RoomReadCursorDao_Impl(
  __db: RoomDatabase,
) : RoomReadCursorDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfRoomReadCursorEntity: EntityInsertAdapter<RoomReadCursorEntity>
  init {
    this.__db = __db
    // Built once and reused for every upsert, and its INSERT OR REPLACE matches the REPLACE
    // strategy declared on the interface.
    this.__insertAdapterOfRoomReadCursorEntity = object : EntityInsertAdapter<RoomReadCursorEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `room_read_cursors` (`user_key`,`room_id`,`read_up_to_order`,`dirty`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RoomReadCursorEntity) {
        statement.bindText(1, entity.userKey)
        statement.bindText(2, entity.roomId)
        statement.bindLong(3, entity.readUpToOrder)
        // SQLite has no boolean type, so the flag is written as 1 or 0, and on read any nonzero
        // value counts as true.
        val _tmp: Int = if (entity.dirty) 1 else 0
        statement.bindLong(4, _tmp.toLong())
      }
    }
  }

  /**
   * Runs as a writable operation inside a transaction, while both reads below use a read-only
   * connection without one.
   */
  public override fun upsert(cursor: RoomReadCursorEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfRoomReadCursorEntity.insert(_connection, cursor)
  }

  public override fun find(userKey: String, roomId: String): RoomReadCursorEntity? {
    val _sql: String = "SELECT * FROM room_read_cursors WHERE user_key = ? AND room_id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, roomId)
        // Columns are found by name, and a missing column throws, so the column order of SELECT *
        // does not matter.
        val _columnIndexOfUserKey: Int = getColumnIndexOrThrow(_stmt, "user_key")
        val _columnIndexOfRoomId: Int = getColumnIndexOrThrow(_stmt, "room_id")
        val _columnIndexOfReadUpToOrder: Int = getColumnIndexOrThrow(_stmt, "read_up_to_order")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _result: RoomReadCursorEntity?
        if (_stmt.step()) {
          val _tmpUserKey: String
          _tmpUserKey = _stmt.getText(_columnIndexOfUserKey)
          val _tmpRoomId: String
          _tmpRoomId = _stmt.getText(_columnIndexOfRoomId)
          val _tmpReadUpToOrder: Long
          _tmpReadUpToOrder = _stmt.getLong(_columnIndexOfReadUpToOrder)
          val _tmpDirty: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp != 0
          _result = RoomReadCursorEntity(_tmpUserKey,_tmpRoomId,_tmpReadUpToOrder,_tmpDirty)
        } else {
          _result = null
        }
        _result
      } finally {
        // The statement is closed even when binding or reading throws.
        _stmt.close()
      }
    }
  }

  public override fun readUpTo(userKey: String, roomId: String): Long? {
    val _sql: String = "SELECT read_up_to_order FROM room_read_cursors WHERE user_key = ? AND room_id = ?"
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

  public companion object {
    /**
     * The entity's fields are String, Long and Boolean, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

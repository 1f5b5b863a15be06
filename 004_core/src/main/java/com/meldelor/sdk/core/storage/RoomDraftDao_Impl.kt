/*
 * Keeps per-user room drafts in the room_drafts table of a RoomDatabase and maps its rows to
 * RoomDraftEntity. Every method runs its SQL inside performBlocking, which supplies a connection:
 * find and allFor run read-only without a transaction, and upsert, delete and deleteAllFor run as
 * writes inside a transaction. upsert goes through the insert adapter built once in init. The
 * other methods each prepare, bind, step and close their own statement.
 */
package com.meldelor.sdk.core.storage

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("NAME_SHADOWING", "UNCHECKED_CAST", "DEPRECATION")
public class RoomDraftDao_Impl(
  __db: RoomDatabase,
) : RoomDraftDao {
  private val db: RoomDatabase

  private val insertAdapterOfRoomDraftEntity: EntityInsertAdapter<RoomDraftEntity>
  init {
    this.db = __db
    // INSERT OR REPLACE against the (user_key, room_id) primary key makes this an upsert. For
    // example, saving body "hi" and then "hello" for ("u1", "r1") leaves one row holding "hello"
    // and the later updated_at.
    this.insertAdapterOfRoomDraftEntity = object : EntityInsertAdapter<RoomDraftEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `room_drafts` (`user_key`,`room_id`,`body`,`updated_at`) VALUES (?,?,?,?)"

      // Bind positions 1 to 4 follow the column list in the query, so reordering one without the
      // other writes values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: RoomDraftEntity) {
        statement.bindText(1, entity.userKey)
        statement.bindText(2, entity.roomId)
        statement.bindText(3, entity.body)
        statement.bindLong(4, entity.updatedAt)
      }
    }
  }

  public override fun upsert(entity: RoomDraftEntity): Unit = performBlocking(db, false, true) {
      _connection ->
    insertAdapterOfRoomDraftEntity.insert(_connection, entity)
  }

  public override fun find(userKey: String, roomId: String): RoomDraftEntity? {
    val _sql: String = "SELECT * FROM room_drafts WHERE user_key = ? AND room_id = ?"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, roomId)
        // Column indexes are looked up by name because SELECT * takes its column order from the
        // table. A missing column throws here, before any row is read.
        val _columnIndexOfUserKey: Int = getColumnIndexOrThrow(_stmt, "user_key")
        val _columnIndexOfRoomId: Int = getColumnIndexOrThrow(_stmt, "room_id")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: RoomDraftEntity?
        if (_stmt.step()) {
          val _tmpUserKey: String
          _tmpUserKey = _stmt.getText(_columnIndexOfUserKey)
          val _tmpRoomId: String
          _tmpRoomId = _stmt.getText(_columnIndexOfRoomId)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = RoomDraftEntity(_tmpUserKey,_tmpRoomId,_tmpBody,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding or reading throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns an empty list when the user has no drafts. The query has no ORDER BY, so the row order
   * is not fixed.
   */
  public override fun allFor(userKey: String): List<RoomDraftEntity> {
    val _sql: String = "SELECT * FROM room_drafts WHERE user_key = ?"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userKey)
        val _columnIndexOfUserKey: Int = getColumnIndexOrThrow(_stmt, "user_key")
        val _columnIndexOfRoomId: Int = getColumnIndexOrThrow(_stmt, "room_id")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<RoomDraftEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RoomDraftEntity
          val _tmpUserKey: String
          _tmpUserKey = _stmt.getText(_columnIndexOfUserKey)
          val _tmpRoomId: String
          _tmpRoomId = _stmt.getText(_columnIndexOfRoomId)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = RoomDraftEntity(_tmpUserKey,_tmpRoomId,_tmpBody,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun delete(userKey: String, roomId: String) {
    val _sql: String = "DELETE FROM room_drafts WHERE user_key = ? AND room_id = ?"
    return performBlocking(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, roomId)
        // Stepping runs the delete. A pair that has no row removes nothing and raises no error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun deleteAllFor(userKey: String): Int {
    val _sql: String = "DELETE FROM room_drafts WHERE user_key = ?"
    return performBlocking(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userKey)
        _stmt.step()
        // Read on the same connection right after the step, so it reports the rows this delete
        // removed. Three drafts for the user give 3, and none give 0.
        getTotalChangedRows(_connection).toInt()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps directly to String or Long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

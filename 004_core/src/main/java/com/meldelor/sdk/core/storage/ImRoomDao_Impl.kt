/*
 * Reads and writes the per-user rooms table, where each row is identified by the pair (user_key,
 * room_id), and maps result rows to ImRoomEntity. Each method prepares one SQL statement inside
 * Room's performBlocking, binds its arguments by position, steps the statement and closes it in a
 * finally block, so a failing step still releases the statement. Reads run on a read-only
 * connection without a transaction, and writes run on a writable connection inside a transaction.
 * Rows must exist first, because insertIfAbsent is the only statement that creates rows, and touch
 * and the set/update methods silently change nothing when the row is missing.
 */
package com.meldelor.sdk.core.storage

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class ImRoomDao_Impl(
  private val db: RoomDatabase,
) : ImRoomDao {
  /**
   * Returns the room ids of one user in whatever order SQLite yields them, since the query has no
   * ORDER BY; an unknown userKey gives an empty list.
   */
  public override fun roomIds(userKey: String): List<String> {
    val _sql: String = "SELECT room_id FROM rooms WHERE user_key = ?"
    // The flags mean read-only and no transaction; the write methods below pass false and true
    // instead.
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userKey)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns null both when the room row is missing and when its earliest_kept_order is NULL, so a
   * caller cannot tell the two cases apart from this result.
   */
  public override fun earliestKeptOrder(userKey: String, roomId: String): Long? {
    val _sql: String = "SELECT earliest_kept_order FROM rooms WHERE user_key = ? AND room_id = ?"
    return performBlocking(db, true, false) { _connection ->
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
   * Returns whole rows for one user, most recently updated first: rooms with updated_at 300, 100
   * and 200 come back as 300, 200, 100.
   */
  public override fun allRooms(userKey: String): List<ImRoomEntity> {
    val _sql: String = "SELECT * FROM rooms WHERE user_key = ? ORDER BY updated_at DESC"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userKey)
        // SELECT * gives no fixed column order, so each index is looked up by name, and a missing
        // column throws before any row is read.
        val _columnIndexOfUserKey: Int = getColumnIndexOrThrow(_stmt, "user_key")
        val _columnIndexOfRoomId: Int = getColumnIndexOrThrow(_stmt, "room_id")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfEarliestKeptOrder: Int = getColumnIndexOrThrow(_stmt,
            "earliest_kept_order")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "display_name")
        val _columnIndexOfHiddenFromRoomList: Int = getColumnIndexOrThrow(_stmt,
            "hidden_from_room_list")
        val _columnIndexOfAvatarUrl: Int = getColumnIndexOrThrow(_stmt, "avatar_url")
        val _result: MutableList<ImRoomEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ImRoomEntity
          val _tmpUserKey: String
          _tmpUserKey = _stmt.getText(_columnIndexOfUserKey)
          val _tmpRoomId: String
          _tmpRoomId = _stmt.getText(_columnIndexOfRoomId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpEarliestKeptOrder: Long?
          if (_stmt.isNull(_columnIndexOfEarliestKeptOrder)) {
            _tmpEarliestKeptOrder = null
          } else {
            _tmpEarliestKeptOrder = _stmt.getLong(_columnIndexOfEarliestKeptOrder)
          }
          val _tmpKind: String?
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind)
          }
          val _tmpDisplayName: String?
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmpDisplayName = null
          } else {
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          }
          val _tmpHiddenFromRoomList: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfHiddenFromRoomList)) {
            _tmp = null
          } else {
            // The flag is stored as an integer, and any non-zero value reads as true; 2 becomes
            // true, 0 becomes false, and NULL stays null.
            _tmp = _stmt.getLong(_columnIndexOfHiddenFromRoomList).toInt()
          }
          _tmpHiddenFromRoomList = _tmp?.let { it != 0 }
          val _tmpAvatarUrl: String?
          if (_stmt.isNull(_columnIndexOfAvatarUrl)) {
            _tmpAvatarUrl = null
          } else {
            _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl)
          }
          _item =
              ImRoomEntity(_tmpUserKey,_tmpRoomId,_tmpUpdatedAt,_tmpEarliestKeptOrder,_tmpKind,_tmpDisplayName,_tmpHiddenFromRoomList,_tmpAvatarUrl)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Creates the row with earliest_kept_order NULL. If the (user_key, room_id) pair already exists,
   * the insert is ignored, and updatedAt is not changed; touch is the method that moves it.
   */
  public override fun insertIfAbsent(
    userKey: String,
    roomId: String,
    updatedAt: Long,
  ): Unit {
    val _sql: String = "INSERT OR IGNORE INTO rooms(user_key, room_id, updated_at, earliest_kept_order) VALUES(?, ?, ?, NULL)"
    performBlocking(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, roomId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, updatedAt)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets updated_at unconditionally, even to an older value, which reorders the room in allRooms.
   */
  public override fun touch(
    userKey: String,
    roomId: String,
    updatedAt: Long,
  ): Unit {
    val _sql: String = "UPDATE rooms SET updated_at = ? WHERE user_key = ? AND room_id = ?"
    performBlocking(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 2
        _stmt.bindText(_argIndex, userKey)
        _argIndex = 3
        _stmt.bindText(_argIndex, roomId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Unlike the COALESCE updates below, a null order really writes NULL, so this is the way to
   * clear the value.
   */
  public override fun setEarliestKeptOrder(
    userKey: String,
    roomId: String,
    order: Long?,
  ): Unit {
    val _sql: String = "UPDATE rooms SET earliest_kept_order = ? WHERE user_key = ? AND room_id = ?"
    performBlocking(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (order == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, order)
        }
        _argIndex = 2
        _stmt.bindText(_argIndex, userKey)
        _argIndex = 3
        _stmt.bindText(_argIndex, roomId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Each nullable argument updates its column only when it is non-null, because COALESCE(?, col)
   * keeps the stored value for a NULL parameter. Calling it with kind "dm", displayName null and
   * hiddenFromRoomList false sets kind to "dm", keeps display_name, and stores 0 for the flag. For
   * the same reason, none of these columns can be reset to NULL through this method.
   */
  public override fun updateRoomMeta(
    userKey: String,
    roomId: String,
    kind: String?,
    displayName: String?,
    hiddenFromRoomList: Boolean?,
  ): Unit {
    val _sql: String = "UPDATE rooms SET kind = COALESCE(?, kind), display_name = COALESCE(?, display_name), hidden_from_room_list = COALESCE(?, hidden_from_room_list) WHERE user_key = ? AND room_id = ?"
    performBlocking(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (kind == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, kind)
        }
        _argIndex = 2
        if (displayName == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, displayName)
        }
        _argIndex = 3
        val _tmp: Int?
        _tmp = hiddenFromRoomList?.let { if (it) 1 else 0 }
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, _tmp.toLong())
        }
        _argIndex = 4
        _stmt.bindText(_argIndex, userKey)
        _argIndex = 5
        _stmt.bindText(_argIndex, roomId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A null avatarUrl leaves the stored URL in place instead of clearing it, for the same COALESCE
   * reason as in updateRoomMeta.
   */
  public override fun updateRoomAvatarUrl(
    userKey: String,
    roomId: String,
    avatarUrl: String?,
  ): Unit {
    val _sql: String = "UPDATE rooms SET avatar_url = COALESCE(?, avatar_url) WHERE user_key = ? AND room_id = ?"
    performBlocking(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (avatarUrl == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, avatarUrl)
        }
        _argIndex = 2
        _stmt.bindText(_argIndex, userKey)
        _argIndex = 3
        _stmt.bindText(_argIndex, roomId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the rows of every user, not just one, and returns how many rows were removed.
   */
  public override fun deleteAllRooms(): Int {
    val _sql: String = "DELETE FROM rooms"
    return performBlocking(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        // Reads the change count on the same connection right after the DELETE, so the count
        // refers to this statement.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed, because the Boolean column is converted to and from an
     * integer inline in allRooms and updateRoomMeta.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

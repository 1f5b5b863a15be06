package com.meldelor.sdk.core.storage

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class SyncCursorDao_Impl(
  __db: RoomDatabase,
) : SyncCursorDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSyncCursorEntity: EntityInsertAdapter<SyncCursorEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSyncCursorEntity = object : EntityInsertAdapter<SyncCursorEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `sync_cursors` (`user_key`,`next_batch`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SyncCursorEntity) {
        statement.bindText(1, entity.userKey)
        statement.bindText(2, entity.nextBatch)
      }
    }
  }

  public override fun upsert(cursor: SyncCursorEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfSyncCursorEntity.insert(_connection, cursor)
  }

  public override fun cursor(userKey: String): String? {
    val _sql: String = "SELECT next_batch FROM sync_cursors WHERE user_key = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userKey)
        val _result: String?
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getText(0)
          }
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun deleteAll(): Int {
    val _sql: String = "DELETE FROM sync_cursors"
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

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

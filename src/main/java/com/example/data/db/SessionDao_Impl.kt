/*
 * Implements SessionDao on a RoomDatabase. One insert adapter writes all five columns with INSERT
 * OR REPLACE. The delete and both reads each prepare a statement on the connection handed in by
 * performSuspending or createFlow, and close it in finally. getSession and getSessionFlow share
 * __readSession, which maps the first row to a SessionEntity, or returns null on an empty table.
 * The flow watches the session table, so insertSession and clearSession both make it emit again.
 */
package com.example.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "UNUSED"])
public class SessionDao_Impl(
  __db: RoomDatabase,
) : SessionDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSessionEntity: EntityInsertAdapter<SessionEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSessionEntity = object : EntityInsertAdapter<SessionEntity>() {
      // Placeholders are bound by position 1 to 5 in this column order, and id is stored as a
      // long.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `session` (`id`,`token`,`name`,`mobile`,`expireAt`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SessionEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.token)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.mobile)
        // expireAt is the only nullable column, so an absent value is bound with bindNull instead
        // of bindText.
        val _tmpExpireAt: String? = entity.expireAt
        if (_tmpExpireAt == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpExpireAt)
        }
      }
    }
  }

  /**
   * The flags mark a write: not read-only, and run inside a transaction.
   */
  public override suspend fun insertSession(session: SessionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSessionEntity.insert(_connection, session)
  }

  public override suspend fun clearSession(): Unit {
    val _sql: String = "DELETE FROM session"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getSession(): SessionEntity? {
    val _sql: String = "SELECT * FROM session LIMIT 1"
    // Read-only and outside a transaction, since the statement only selects.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readSession(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getSessionFlow(): Flow<SessionEntity?> {
    val _sql: String = "SELECT * FROM session LIMIT 1"
    // Re-runs whenever "session" is invalidated, so inserting or clearing the session emits.
    return createFlow(__db, false, arrayOf("session")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readSession(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every column index is looked up by name before stepping, so a missing column throws before any
   * row is read. The caller owns the statement and closes it.
   */
  private fun __readSession(_stmt: SQLiteStatement): SessionEntity? {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfToken: Int = getColumnIndexOrThrow(_stmt, "token")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfMobile: Int = getColumnIndexOrThrow(_stmt, "mobile")
    val _columnIndexOfExpireAt: Int = getColumnIndexOrThrow(_stmt, "expireAt")
    val _result: SessionEntity?
    if (_stmt.step()) {
      val _tmpId: Int
      // id is read as a long and narrowed to the Int primary key.
      _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
      val _tmpToken: String
      _tmpToken = _stmt.getText(_columnIndexOfToken)
      val _tmpName: String
      _tmpName = _stmt.getText(_columnIndexOfName)
      val _tmpMobile: String
      _tmpMobile = _stmt.getText(_columnIndexOfMobile)
      val _tmpExpireAt: String?
      if (_stmt.isNull(_columnIndexOfExpireAt)) {
        _tmpExpireAt = null
      } else {
        _tmpExpireAt = _stmt.getText(_columnIndexOfExpireAt)
      }
      _result = SessionEntity(_tmpId,_tmpToken,_tmpName,_tmpMobile,_tmpExpireAt)
    } else {
      _result = null
    }
    return _result
  }

  public companion object {
    /**
     * The list is empty because every column is a plain Int or String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

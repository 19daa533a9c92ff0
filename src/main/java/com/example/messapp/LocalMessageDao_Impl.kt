/*
 * Implements LocalMessageDao for Room in the shape Room's compiler gives: each query prepares its
 * SQL on a connection that performSuspending lends, binds the arguments in order, steps the
 * statement and maps rows by column name. observe re-runs its query through createFlow whenever
 * the invalidation tracker reports a write to local_messages. IN-list queries build one
 * placeholder per id. The SQL here must match the @Query texts in LocalMessageDao.
 */
package com.example.messapp

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Reads pass (true, false) to performSuspending and writes pass (false, true); the flags are
 * read-only and in-transaction. Each method prepares, binds, steps and closes its own statement
 * through __query.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class LocalMessageDao_Impl(
  private val __db: RoomDatabase,
) : LocalMessageDao {
  /**
   * INSERT OR IGNORE matches OnConflictStrategy.IGNORE: a row that breaks the unique
   * (owner, peer, serverId) index is skipped and insertAndReturnId returns -1. nullif(?, 0) lets
   * SQLite assign localId for new rows.
   */
  private val __insertAdapterOfLocalMessage: EntityInsertAdapter<LocalMessage> =
      object : EntityInsertAdapter<LocalMessage>() {
    // The column list and the value list in bind must keep the same order, since the values are
    // bound by position.
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `local_messages` (`localId`,`owner`,`peer`,`serverId`,`fromUser`,`text`,`imageUrl`,`timestamp`,`failed`,`fileUrl`,`fileName`,`fileMime`,`fileSize`,`imageUrlsJson`,`albumId`,`reactionsJson`,`replyToId`,`replyToText`,`replyToUser`,`replyToDisplayName`,`replyToImageUrl`,`fromUserEquippedBadge`,`deleted`,`readByPeer`,`kind`,`callStatus`,`callDuration`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: LocalMessage) {
      // Binds the 27 values by position. localId comes first, so its 0 reaches nullif.
      __bind(statement, listOf(entity.localId, entity.owner, entity.peer, entity.serverId,
          entity.fromUser, entity.text, entity.imageUrl, entity.timestamp, entity.failed,
          entity.fileUrl, entity.fileName, entity.fileMime, entity.fileSize, entity.imageUrlsJson,
          entity.albumId, entity.reactionsJson, entity.replyToId, entity.replyToText,
          entity.replyToUser, entity.replyToDisplayName, entity.replyToImageUrl,
          entity.fromUserEquippedBadge, entity.deleted, entity.readByPeer, entity.kind,
          entity.callStatus, entity.callDuration))
    }
  }

  /**
   * Returns the new localId, or -1 when IGNORE skipped the row.
   */
  public override suspend fun insert(message: LocalMessage): Long =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLocalMessage.insertAndReturnId(_connection, message)
  }

  /**
   * Sorted oldest first by timestamp; messages with equal timestamps keep their insertion order by
   * localId.
   */
  public override suspend fun all(owner: String, peer: String): List<LocalMessage> =
      performSuspending(__db, true, false) { _connection ->
    __query(_connection, SQL_CHAT, listOf(owner, peer), ::__readLocalMessages)
  }

  /**
   * Tracks the whole table, so any write to local_messages, even one for another peer, re-runs
   * this query and emits a new list.
   */
  public override fun observe(owner: String, peer: String): Flow<List<LocalMessage>> =
      createFlow(__db, false, arrayOf("local_messages")) { _connection ->
    __query(_connection, SQL_CHAT, listOf(owner, peer), ::__readLocalMessages)
  }

  /**
   * Picks the newest row by localId, not by timestamp.
   */
  public override suspend fun last(owner: String, peer: String): LocalMessage? =
      performSuspending(__db, true, false) { _connection ->
    __query(_connection,
        "SELECT * FROM local_messages WHERE owner = ? AND peer = ? ORDER BY localId DESC LIMIT 1",
        listOf(owner, peer), ::__readLocalMessages).firstOrNull()
  }

  /**
   * Matches one chat's message by serverId. When no row matches, nothing changes and no error is
   * raised.
   */
  public override suspend fun setReactions(owner: String, peer: String, serverId: Long,
      json: String?) = __update(
      "UPDATE local_messages SET reactionsJson = ? WHERE owner = ? AND peer = ? AND serverId = ?",
      listOf(json, owner, peer, serverId))

  /**
   * Updates the message with this serverId in every chat of the owner.
   */
  public override suspend fun setReactionsEverywhere(owner: String, serverId: Long, json: String?) =
      __update("UPDATE local_messages SET reactionsJson = ? WHERE owner = ? AND serverId = ?",
      listOf(json, owner, serverId))

  /**
   * Deletion is soft: the row stays, marked deleted and with its reactions cleared.
   */
  public override suspend fun markDeleted(owner: String, peer: String, serverId: Long) = __update(
      "UPDATE local_messages SET deleted = 1, reactionsJson = NULL WHERE owner = ? AND peer = ? AND serverId = ?",
      listOf(owner, peer, serverId))

  /**
   * Also marks every row of the chat as read by the peer.
   */
  public override suspend fun markChatDeleted(owner: String, peer: String) = __update(
      "UPDATE local_messages SET deleted = 1, reactionsJson = NULL, readByPeer = 1 WHERE owner = ? AND peer = ?",
      listOf(owner, peer))

  /**
   * Binds owner and peer first, then the ids in order, so three ids fill "IN (?,?,?)".
   */
  public override suspend fun markDeletedByIds(owner: String, peer: String, ids: List<Long>) =
      __update(__inList(
      "UPDATE local_messages SET deleted = 1, reactionsJson = NULL WHERE owner = ? AND peer = ? AND serverId IN (",
      ids.size), listOf(owner, peer) + ids)

  public override suspend fun markDeletedEverywhere(owner: String, serverId: Long) = __update(
      "UPDATE local_messages SET deleted = 1, reactionsJson = NULL WHERE owner = ? AND serverId = ?",
      listOf(owner, serverId))

  /**
   * DISTINCT gives each peer once, in no defined order.
   */
  public override suspend fun peers(owner: String): List<String> =
      performSuspending(__db, true, false) { _connection ->
    __query(_connection, "SELECT DISTINCT peer FROM local_messages WHERE owner = ?", listOf(owner),
        ::__readTexts)
  }

  public override suspend fun peersForServerIds(owner: String, ids: List<Long>): List<String> {
    // The SQL depends on ids.size, so it is built before the connection is taken.
    val _sql: String = __inList(
        "SELECT DISTINCT peer FROM local_messages WHERE owner = ? AND serverId IN (", ids.size)
    return performSuspending(__db, true, false) { _connection ->
      __query(_connection, _sql, listOf(owner) + ids, ::__readTexts)
    }
  }

  /**
   * Applies to all chats of the owner, not to one peer.
   */
  public override suspend fun markReadByPeer(owner: String, ids: List<Long>) = __update(__inList(
      "UPDATE local_messages SET readByPeer = 1 WHERE owner = ? AND serverId IN (", ids.size),
      listOf(owner) + ids)

  public override suspend fun count(owner: String, peer: String, serverId: Long): Int =
      performSuspending(__db, true, false) { _connection ->
    __query(_connection,
        "SELECT COUNT(*) FROM local_messages WHERE owner = ? AND peer = ? AND serverId = ?",
        listOf(owner, peer, serverId)) { _stmt -> if (_stmt.step()) _stmt.getLong(0).toInt() else 0 }
  }

  public override suspend fun `get`(owner: String, peer: String, serverId: Long): LocalMessage? =
      performSuspending(__db, true, false) { _connection ->
    __query(_connection,
        "SELECT * FROM local_messages WHERE owner = ? AND peer = ? AND serverId = ? LIMIT 1",
        listOf(owner, peer, serverId), ::__readLocalMessages).firstOrNull()
  }

  /**
   * One step runs the statement, and its result is discarded.
   */
  private suspend fun __update(_sql: String, _args: List<Any?>) {
    performSuspending(__db, false, true) { _connection ->
      __query(_connection, _sql, _args) { _stmt -> _stmt.step() }
    }
  }

  private fun <R> __query(_connection: SQLiteConnection, _sql: String, _args: List<Any?>,
      _read: (SQLiteStatement) -> R): R {
    // The statement is closed in finally even when binding or reading throws.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      __bind(_stmt, _args)
      return _read(_stmt)
    } finally {
      _stmt.close()
    }
  }

  private fun __readTexts(_stmt: SQLiteStatement): List<String> {
    val _result: MutableList<String> = mutableListOf()
    // Reads column 0 only, which suits the single-column peer queries.
    while (_stmt.step()) _result.add(_stmt.getText(0))
    return _result
  }

  private fun __readLocalMessages(_stmt: SQLiteStatement): List<LocalMessage> {
    // Indexes are looked up by name for each column of each row. A missing column throws rather
    // than reading the wrong slot.
    fun col(name: String): Int = getColumnIndexOrThrow(_stmt, name)
    fun text(name: String): String? = col(name).let { if (_stmt.isNull(it)) null else _stmt.getText(it) }
    fun long(name: String): Long? = col(name).let { if (_stmt.isNull(it)) null else _stmt.getLong(it) }
    val _result: MutableList<LocalMessage> = mutableListOf()
    while (_stmt.step()) {
      // Nullable columns go through isNull checks. The others are read directly, and 0/1 integers
      // become Booleans through != 0.
      _result.add(LocalMessage(
          localId = _stmt.getLong(col("localId")),
          owner = _stmt.getText(col("owner")),
          peer = _stmt.getText(col("peer")),
          serverId = _stmt.getLong(col("serverId")),
          fromUser = _stmt.getText(col("fromUser")),
          text = _stmt.getText(col("text")),
          imageUrl = text("imageUrl"),
          timestamp = _stmt.getLong(col("timestamp")),
          failed = _stmt.getLong(col("failed")) != 0L,
          fileUrl = text("fileUrl"),
          fileName = text("fileName"),
          fileMime = text("fileMime"),
          fileSize = long("fileSize"),
          imageUrlsJson = text("imageUrlsJson"),
          albumId = text("albumId"),
          reactionsJson = text("reactionsJson"),
          replyToId = long("replyToId"),
          replyToText = text("replyToText"),
          replyToUser = text("replyToUser"),
          replyToDisplayName = text("replyToDisplayName"),
          replyToImageUrl = text("replyToImageUrl"),
          fromUserEquippedBadge = text("fromUserEquippedBadge"),
          deleted = _stmt.getLong(col("deleted")) != 0L,
          readByPeer = _stmt.getLong(col("readByPeer")) != 0L,
          kind = text("kind"),
          callStatus = text("callStatus"),
          callDuration = long("callDuration")?.toInt()))
    }
    return _result
  }

  public companion object {
    /**
     * Shared by all and observe so the one-off list and the observed list have the same order.
     */
    private const val SQL_CHAT: String =
        "SELECT * FROM local_messages WHERE owner = ? AND peer = ? ORDER BY timestamp ASC, localId ASC"

    /** Binds 1-based arguments in order; Boolean as 0/1, Int and Long as INTEGER. */
    private fun __bind(_stmt: SQLiteStatement, _args: List<Any?>) {
      _args.forEachIndexed { _i, _value ->
        when (_value) {
          null -> _stmt.bindNull(_i + 1)
          is String -> _stmt.bindText(_i + 1, _value)
          is Boolean -> _stmt.bindLong(_i + 1, if (_value) 1L else 0L)
          is Number -> _stmt.bindLong(_i + 1, _value.toLong())
        }
      }
    }

    /**
     * Appends one placeholder per id and the closing parenthesis, so a size of 2 turns "... IN ("
     * into "... IN (?,?)".
     */
    private fun __inList(_prefix: String, _size: Int): String {
      val _stringBuilder: StringBuilder = StringBuilder(_prefix)
      appendPlaceholders(_stringBuilder, _size)
      return _stringBuilder.append(")").toString()
    }

    /**
     * Returns an empty list: this DAO needs no type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

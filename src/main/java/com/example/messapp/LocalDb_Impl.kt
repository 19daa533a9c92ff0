/*
 * Implements LocalDb for Room, handling the local_messages table from creation through validation
 * to DAO access. On a fresh file it creates the table and its unique index, and after opening or
 * upgrading it verifies that the table on disk has exactly the expected columns and index. Room
 * drives the order of these open callbacks, and the invalidation tracker watches local_messages so
 * that observers see writes. The column list in createAllTables and the one in onValidateSchema
 * describe the same table, so they must change together with the migrations in LocalDb.
 */
package com.example.messapp

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class LocalDb_Impl : LocalDb() {
  /**
   * The DAO is created on the first messages() call and reused afterwards, and because Kotlin's
   * default lazy is synchronized, concurrent first calls still yield one DAO.
   */
  private val _localMessageDao: Lazy<LocalMessageDao> = lazy {
    LocalMessageDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version 8 here must equal the version in the LocalDb annotation, and the first hash
    // string is the same value written into room_master_table below.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(8,
        "598b4ae07bc2de13081037311fc23859", "8cd841e01be01f52d6957d4ec1ac0e8e") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Runs only for a new database, since upgraded files get their columns from the migrations
        // instead. Column order may therefore differ from an upgraded file without harm, because
        // validation matches columns by name.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `local_messages` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `owner` TEXT NOT NULL, `peer` TEXT NOT NULL, `serverId` INTEGER NOT NULL, `fromUser` TEXT NOT NULL, `text` TEXT NOT NULL, `imageUrl` TEXT, `timestamp` INTEGER NOT NULL, `failed` INTEGER NOT NULL, `fileUrl` TEXT, `fileName` TEXT, `fileMime` TEXT, `fileSize` INTEGER, `imageUrlsJson` TEXT, `albumId` TEXT, `reactionsJson` TEXT, `replyToId` INTEGER, `replyToText` TEXT, `replyToUser` TEXT, `replyToDisplayName` TEXT, `replyToImageUrl` TEXT, `fromUserEquippedBadge` TEXT, `deleted` INTEGER NOT NULL, `readByPeer` INTEGER NOT NULL, `kind` TEXT, `callStatus` TEXT, `callDuration` INTEGER)")
        // Allows one row per owner, peer and serverId, so a second row with the same triple
        // violates this index.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_local_messages_owner_peer_serverId` ON `local_messages` (`owner`, `peer`, `serverId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row in room_master_table however often this runs.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '598b4ae07bc2de13081037311fc23859')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `local_messages`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Sets up change tracking on every open so that queries observing local_messages are
        // notified of later writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected description of local_messages and compares it with the one read from
      // the live file. In each TableInfo.Column, the boolean means NOT NULL, the next number is
      // the primary-key position (1 only for localId, 0 elsewhere), and null is the expected
      // default. Because that default is null throughout, the DEFAULT clauses in the migrations do
      // not make a column differ.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsLocalMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLocalMessages.put("localId", TableInfo.Column("localId", "INTEGER", true, 1, null,
            1))
        _columnsLocalMessages.put("owner", TableInfo.Column("owner", "TEXT", true, 0, null, 1))
        _columnsLocalMessages.put("peer", TableInfo.Column("peer", "TEXT", true, 0, null, 1))
        _columnsLocalMessages.put("serverId", TableInfo.Column("serverId", "INTEGER", true, 0,
            null, 1))
        _columnsLocalMessages.put("fromUser", TableInfo.Column("fromUser", "TEXT", true, 0, null,
            1))
        _columnsLocalMessages.put("text", TableInfo.Column("text", "TEXT", true, 0, null, 1))
        _columnsLocalMessages.put("imageUrl", TableInfo.Column("imageUrl", "TEXT", false, 0, null,
            1))
        _columnsLocalMessages.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, 1))
        _columnsLocalMessages.put("failed", TableInfo.Column("failed", "INTEGER", true, 0, null,
            1))
        _columnsLocalMessages.put("fileUrl", TableInfo.Column("fileUrl", "TEXT", false, 0, null,
            1))
        _columnsLocalMessages.put("fileName", TableInfo.Column("fileName", "TEXT", false, 0, null,
            1))
        _columnsLocalMessages.put("fileMime", TableInfo.Column("fileMime", "TEXT", false, 0, null,
            1))
        _columnsLocalMessages.put("fileSize", TableInfo.Column("fileSize", "INTEGER", false, 0,
            null, 1))
        _columnsLocalMessages.put("imageUrlsJson", TableInfo.Column("imageUrlsJson", "TEXT", false,
            0, null, 1))
        _columnsLocalMessages.put("albumId", TableInfo.Column("albumId", "TEXT", false, 0, null, 1))
        _columnsLocalMessages.put("reactionsJson", TableInfo.Column("reactionsJson", "TEXT", false,
            0, null, 1))
        _columnsLocalMessages.put("replyToId", TableInfo.Column("replyToId", "INTEGER", false, 0,
            null, 1))
        _columnsLocalMessages.put("replyToText", TableInfo.Column("replyToText", "TEXT", false, 0,
            null, 1))
        _columnsLocalMessages.put("replyToUser", TableInfo.Column("replyToUser", "TEXT", false, 0,
            null, 1))
        _columnsLocalMessages.put("replyToDisplayName", TableInfo.Column("replyToDisplayName",
            "TEXT", false, 0, null, 1))
        _columnsLocalMessages.put("replyToImageUrl", TableInfo.Column("replyToImageUrl", "TEXT",
            false, 0, null, 1))
        _columnsLocalMessages.put("fromUserEquippedBadge",
            TableInfo.Column("fromUserEquippedBadge", "TEXT", false, 0, null, 1))
        _columnsLocalMessages.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null,
            1))
        _columnsLocalMessages.put("readByPeer", TableInfo.Column("readByPeer", "INTEGER", true, 0,
            null, 1))
        _columnsLocalMessages.put("kind", TableInfo.Column("kind", "TEXT", false, 0, null, 1))
        _columnsLocalMessages.put("callStatus", TableInfo.Column("callStatus", "TEXT", false, 0,
            null, 1))
        _columnsLocalMessages.put("callDuration", TableInfo.Column("callDuration", "INTEGER", false,
            0, null, 1))
        // No foreign keys are declared, so the live table must have none either.
        val _foreignKeysLocalMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLocalMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesLocalMessages.add(TableInfo.Index("index_local_messages_owner_peer_serverId", true,
            listOf("owner", "peer", "serverId"), listOf("ASC", "ASC", "ASC")))
        val _infoLocalMessages: TableInfo = TableInfo("local_messages", _columnsLocalMessages,
            _foreignKeysLocalMessages, _indicesLocalMessages)
        val _existingLocalMessages: TableInfo = read(connection, "local_messages")
        // Any difference in columns, nullability, key or index fails validation, and the message
        // prints both the expected and the found table so the mismatching column can be spotted.
        if (!_infoLocalMessages.equals(_existingLocalMessages)) {
          return ValidationResult(false, """
              |local_messages(com.example.messapp.LocalMessage).
              | Expected:
              |""".trimMargin() + _infoLocalMessages + """
              |
              | Found:
              |""".trimMargin() + _existingLocalMessages)
        }
        // Reached only when the live table equals the expected one.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Only local_messages is tracked, since there are no shadow tables or views.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "local_messages")
  }

  public override fun clearAllTables() {
    // The false argument tells the clear that there are no foreign keys to handle, which matches
    // the empty foreign key set above.
    super.performClear(false, "local_messages")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The map is keyed by DAO class, and the DAO implementation reports which converter classes it
    // needs.
    _typeConvertersMap.put(LocalMessageDao::class, LocalMessageDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    // The set is empty because the schema has no automatic migrations, so every upgrade relies on
    // the hand-written ones passed in LocalDb.create.
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    // Returns no steps, consistent with the empty spec set.
    return _autoMigrations
  }

  /**
   * Returns the same DAO instance on every call.
   */
  public override fun messages(): LocalMessageDao = _localMessageDao.value
}

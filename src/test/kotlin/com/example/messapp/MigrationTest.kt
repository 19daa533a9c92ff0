/*
 * A local database file written at schema 2..7 opens at 8 through LocalDb's migrations, keeps its
 * rows, and the DAO works on the upgraded table.
 */
package com.example.messapp

import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    /**
     * These are the columns of local_messages as written at version 2. Later versions add the
     * columns in added.
     */
    private val base = listOf(
        "localId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL", "owner TEXT NOT NULL", "peer TEXT NOT NULL",
        "serverId INTEGER NOT NULL", "fromUser TEXT NOT NULL", "text TEXT NOT NULL", "imageUrl TEXT",
        "timestamp INTEGER NOT NULL", "failed INTEGER NOT NULL", "replyToId INTEGER", "replyToText TEXT",
        "replyToUser TEXT", "replyToDisplayName TEXT", "replyToImageUrl TEXT"
    )
    /**
     * A version v table is base plus every entry whose key is at most v. For example, version 5
     * adds fromUserEquippedBadge, deleted and readByPeer.
     */
    private val added = mapOf(
        3 to listOf("fromUserEquippedBadge TEXT"),
        4 to listOf("deleted INTEGER NOT NULL DEFAULT 0"),
        5 to listOf("readByPeer INTEGER NOT NULL DEFAULT 0"),
        6 to listOf("kind TEXT", "callStatus TEXT", "callDuration INTEGER"),
        7 to listOf("fileUrl TEXT", "fileName TEXT", "fileMime TEXT", "fileSize INTEGER", "imageUrlsJson TEXT", "albumId TEXT")
    )

    @Test
    fun oldSchemasOpenAtEightWithTheirRows() {
        for (version in 2..7) {
            // Each version starts from a fresh database file, so no migration result carries over
            // to the next round.
            app.deleteDatabase("messapp_local.db")
            val columns = base + added.filterKeys { it <= version }.values.flatten()
            // The old schema is written with raw SQLite: the table, its unique index on (owner,
            // peer, serverId), one row, and the version number. Setting the version makes LocalDb
            // see the file as old and run its migrations.
            SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("messapp_local.db"), null).use { old ->
                old.execSQL("CREATE TABLE local_messages (${columns.joinToString()})")
                old.execSQL("CREATE UNIQUE INDEX index_local_messages_owner_peer_serverId ON local_messages (owner, peer, serverId)")
                old.execSQL(
                    "INSERT INTO local_messages (owner, peer, serverId, fromUser, text, timestamp, failed, replyToId) " +
                        "VALUES ('alice', 'boris', 1, 'boris', 'v$version', 100, 0, 7)"
                )
                old.version = version
            }
            val db = LocalDb.create(app)
            val dao = db.messages()
            runBlocking {
                val kept = dao.all("alice", "boris").single()
                // The old row keeps its text and reply id. deleted and readByPeer read false, even
                // at versions where those columns were only added by migration.
                assertEquals(listOf("v$version", 7L, false, false), listOf(kept.text, kept.replyToId, kept.deleted, kept.readByPeer))
                // Inserting a copy with the same owner, peer and serverId returns -1. This shows
                // the unique index survives migration and that conflicting inserts are ignored
                // rather than thrown.
                assertEquals(-1L, dao.insert(kept.copy(localId = 0)))
                // The new row uses columns added at version 6, kind and callDuration, on the
                // migrated table.
                dao.insert(kept.copy(localId = 0, serverId = 2, fromUser = "alice", timestamp = 200, kind = "call", callDuration = 5))
                dao.markReadByPeer("alice", listOf(2))
                // Both server ids belong to peer boris, so the peer is listed once.
                assertEquals(listOf("boris"), dao.peersForServerIds("alice", listOf(1, 2)))
                dao.markDeletedByIds("alice", "boris", listOf(1))
                val rows = dao.all("alice", "boris").map { listOf(it.serverId, it.deleted, it.readByPeer, it.callDuration) }
                assertEquals(listOf(listOf(1L, true, false, null), listOf(2L, false, true, 5)), rows)
            }
            // After any starting version the file must end at version 8.
            assertEquals(8, db.openHelper.readableDatabase.version)
            db.close()
        }
    }
}

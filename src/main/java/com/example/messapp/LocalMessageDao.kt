/*
 * Room queries over the local_messages table, always scoped to one owner account and mostly to one peer
 * chat. Deleting sets a flag and clears reactions rather than removing rows, and reactions are
 * replaced as whole JSON text. observe re-emits the list that all returns whenever the table
 * changes.
 */
package com.example.messapp

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LocalMessageDao {
    /**
     * With IGNORE, a row whose owner, peer and serverId already exist is skipped, and Room returns
     * -1 instead of a new localId.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(message: LocalMessage): Long

    /**
     * localId breaks ties between equal timestamps, so rows with the same time keep their
     * insertion order.
     */
    @Query("SELECT * FROM local_messages WHERE owner = :owner AND peer = :peer ORDER BY timestamp ASC, localId ASC")
    suspend fun all(owner: String, peer: String): List<LocalMessage>

    @Query("SELECT * FROM local_messages WHERE owner = :owner AND peer = :peer ORDER BY timestamp ASC, localId ASC")
    fun observe(owner: String, peer: String): Flow<List<LocalMessage>>

    /**
     * Picks the most recently inserted row, not the newest timestamp, and returns null for a chat
     * with no rows.
     */
    @Query("SELECT * FROM local_messages WHERE owner = :owner AND peer = :peer ORDER BY localId DESC LIMIT 1")
    suspend fun last(owner: String, peer: String): LocalMessage?

    @Query("UPDATE local_messages SET reactionsJson = :json WHERE owner = :owner AND peer = :peer AND serverId = :serverId")
    suspend fun setReactions(owner: String, peer: String, serverId: Long, json: String?)

    /**
     * Unlike setReactions, this matches the server id in every chat of this owner.
     */
    @Query("UPDATE local_messages SET reactionsJson = :json WHERE owner = :owner AND serverId = :serverId")
    suspend fun setReactionsEverywhere(owner: String, serverId: Long, json: String?)

    @Query("UPDATE local_messages SET deleted = 1, reactionsJson = NULL WHERE owner = :owner AND peer = :peer AND serverId = :serverId")
    suspend fun markDeleted(owner: String, peer: String, serverId: Long)

    /**
     * Flags every message in the chat and also marks all of them readByPeer.
     */
    @Query("UPDATE local_messages SET deleted = 1, reactionsJson = NULL, readByPeer = 1 WHERE owner = :owner AND peer = :peer")
    suspend fun markChatDeleted(owner: String, peer: String)

    @Query("UPDATE local_messages SET deleted = 1, reactionsJson = NULL WHERE owner = :owner AND peer = :peer AND serverId IN (:ids)")
    suspend fun markDeletedByIds(owner: String, peer: String, ids: List<Long>)

    @Query("UPDATE local_messages SET deleted = 1, reactionsJson = NULL WHERE owner = :owner AND serverId = :serverId")
    suspend fun markDeletedEverywhere(owner: String, serverId: Long)

    @Query("SELECT DISTINCT peer FROM local_messages WHERE owner = :owner")
    suspend fun peers(owner: String): List<String>

    /** Диалоги, в которых есть сообщения с указанными серверными id. */
    @Query("SELECT DISTINCT peer FROM local_messages WHERE owner = :owner AND serverId IN (:ids)")
    suspend fun peersForServerIds(owner: String, ids: List<Long>): List<String>

    /**
     * Not scoped by peer, so any row of this owner with one of the ids is marked.
     */
    @Query("UPDATE local_messages SET readByPeer = 1 WHERE owner = :owner AND serverId IN (:ids)")
    suspend fun markReadByPeer(owner: String, ids: List<Long>)

    @Query("SELECT COUNT(*) FROM local_messages WHERE owner = :owner AND peer = :peer AND serverId = :serverId")
    suspend fun count(owner: String, peer: String, serverId: Long): Int

    @Query("SELECT * FROM local_messages WHERE owner = :owner AND peer = :peer AND serverId = :serverId LIMIT 1")
    suspend fun get(owner: String, peer: String, serverId: Long): LocalMessage?
}

/*
 * Room row for one chat message as seen by one owner account in its chat with one peer.
 * Attachments, reactions and reply previews are stored as nullable strings or JSON text.
 */
package com.example.messapp

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique (owner, peer, serverId) index makes a second copy of one server message in the same
 * chat a conflict, which the DAO's IGNORE insert skips; the other indices serve per-chat timestamp
 * and readByPeer lookups.
 */
@Entity(
    tableName = "local_messages",
    indices = [
        Index(value = ["owner", "peer", "serverId"], unique = true),
        Index(value = ["owner", "peer", "timestamp"]),
        Index(value = ["owner", "peer", "readByPeer"]),
    ]
)
data class LocalMessage(
    @PrimaryKey(autoGenerate = true) val localId: Long = 0,
    val owner: String,
    val peer: String,
    val serverId: Long,
    val fromUser: String,
    val text: String,
    val imageUrl: String? = null,
    val timestamp: Long,
    val failed: Boolean = false,
    val fileUrl: String? = null,
    val fileName: String? = null,
    val fileMime: String? = null,
    val fileSize: Long? = null,
    val imageUrlsJson: String? = null,
    val albumId: String? = null,
    val reactionsJson: String? = null,
    val replyToId: Long? = null,
    val replyToText: String? = null,
    val replyToUser: String? = null,
    val replyToDisplayName: String? = null,
    val replyToImageUrl: String? = null,
    val fromUserEquippedBadge: String? = null,
    val deleted: Boolean = false,
    val readByPeer: Boolean = false,
    val kind: String? = null,
    val callStatus: String? = null,
    val callDuration: Int? = null
)

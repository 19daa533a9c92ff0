/*
 * Holds the summary of one conversation, either a single user or a group as flagged by isGroup, as
 * an immutable value that kotlinx.serialization can encode and decode.
 */
package com.example.messapp

import kotlinx.serialization.Serializable

/**
 * When decoding, only the first four fields must be present; every other field has a default and
 * takes it when omitted.
 */
@Serializable
data class DialogInfo(
    val username: String,
    val displayName: String,
    val lastMessage: String,
    val lastTimestamp: Long,
    val groupId: Long? = null,
    val isGroup: Boolean = false,
    val avatarUrl: String? = null,
    val profileColor: String? = null,
    val bio: String? = null,
    val badges: List<String> = emptyList(),
    val equippedBadge: String? = null,
    val showBadges: Boolean = true,
    val createdAt: Long? = null,
    val online: Boolean = false,
    val pinned: Boolean = false,
    val unreadCount: Int = 0,
    val unread: Int? = null,
    val typing: Boolean = false
)

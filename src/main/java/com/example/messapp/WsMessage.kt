package com.example.messapp

import kotlinx.serialization.Serializable

/**
 * A message exchanged with the server over the TLS socket connection.
 * Only [type] is required; every other field is optional and depends on the type.
 */
@Serializable
data class WsMessage(
    val type: String,

    // ── auth ──────────────────────────────────────────────────────────
    val username: String? = null,
    val displayName: String? = null,
    val email: String? = null,
    val password: String? = null,

    // ── result ────────────────────────────────────────────────────────
    val message: String? = null,
    val success: Boolean? = null,

    // ── messaging ─────────────────────────────────────────────────────
    val fromUser: String? = null,
    val toUser: String? = null,
    val text: String? = null,
    val timestamp: Long? = null,

    // ── history ───────────────────────────────────────────────────────
    val messages: List<ChatMessage>? = null,
    val hasMore: Boolean? = null,

    // ── dialogs ───────────────────────────────────────────────────────
    val dialogs: List<DialogInfo>? = null,

    // ── session ───────────────────────────────────────────────────────
    val token: String? = null,

    // ── group ─────────────────────────────────────────────────────────
    val groupId: Long? = null,
    val groupName: String? = null,
    val groupDescription: String? = null,
    val groupAvatarUrl: String? = null,
    val groupInviteCode: String? = null,
    val groupAvatarBase64: String? = null,
    val groupMembers: List<String>? = null,
    val groups: List<GroupInfo>? = null,

    // ── user info (for member selection) ─────────────────────────────
    val users: List<UserShort>? = null,
    val query: String? = null,              // search_users text

    // ── user state / profile ─────────────────────────────────────────
    val avatarUrl: String? = null,
    val avatarBase64: String? = null,
    val groupMembersFull: List<UserShort>? = null,

    // ── single chat card ──────────────────────────────────────────────
    val chatMessage: ChatMessage? = null,
    val dialogInfo: DialogInfo? = null,

    // ── reactions ─────────────────────────────────────────────────────
    val reactions: List<MessageReaction>? = null,
    val emoji: String? = null,

    // ── push notifications ────────────────────────────────────────────
    val fcmToken: String? = null,

    // ── profile card ──────────────────────────────────────────────────
    val profileColor: String? = null,
    val bio: String? = null,

    // ── media / files ─────────────────────────────────────────────────
    val imageBase64: String? = null,        // single image as Base64
    val imageUrl: String? = null,
    val fileName: String? = null,           // original filename
    val fileMime: String? = null,           // MIME type (e.g. "application/pdf")
    val fileBase64: String? = null,         // file contents as Base64
    @Serializable(with = FlexibleLongSerializer::class)
    val fileSize: Long? = null,             // file size in bytes
    val imagesBase64: List<String>? = null, // multiple images as Base64

    // ── group member affiliation ──
    val groupCreator: String? = null,

    // ── badges ─────────────────────────────────────────────────────
    val badges: List<String> = emptyList(),
    val equippedBadge: String? = null,
    val badge: String? = null,

    // ── message metadata ────────────────────────────────────────────
    val createdAt: Long? = null,
    val afterId: Long? = null,
    val replyToId: Long? = null,  // ID of the message being replied to

    // ── privacy settings ──
    val online: Boolean? = null,
    val lastSeen: Long? = null,
    val showLastSeen: Boolean? = null,
    val showBadges: Boolean? = null,

    // ── blocked users ───────────────────────────────────────────────────
    val blocked: Boolean? = null,
    val blockedByMe: Boolean? = null,

    // ── delete for all ───────────────────────────────────────────────────
    val id: Long? = null,
    val deleteForAll: Boolean? = null,
    val messageIds: List<Long>? = null,

    // ── WebRTC signaling ───────────────────────────────────────────────
    val callId: String? = null,
    val sdp: String? = null,
    val sdpType: String? = null,
    val reason: String? = null,

    // ── relay routing ─────────────────────────────────────────────────────
    val target: String? = null,
    val kind: String? = null,
    val payload: String? = null,
)

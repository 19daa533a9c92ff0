/*
 * Holds one chat message as a kotlinx.serialization data class: a direct message uses toUser, a
 * group message uses groupId, and optional fields carry media, file, album, reply, badge,
 * read-state, call and reaction data. Every property has a default, so a decoded payload may leave
 * out any key.
 */
package com.example.messapp

import kotlinx.serialization.Serializable

/**
 * The fileSize and albumId properties are decoded and encoded through FlexibleLongSerializer and
 * FlexibleStringSerializer instead of the built-in Long and String serializers.
 */
@Serializable
data class ChatMessage(
    val fromUser: String = "",
    val toUser: String? = null,
    val groupId: Long? = null,
    val text: String = "",
    val timestamp: Long = 0L,
    val imageUrl: String? = null,       // URL превью медиа
    val fileUrl: String? = null,        // URL файла документа
    val fileName: String? = null,
    val fileMime: String? = null,
    @Serializable(with = FlexibleLongSerializer::class)
    val fileSize: Long? = null,
    val imageUrls: List<String>? = null, // список URL изображений альбома
    // Идентификатор альбома
    @Serializable(with = FlexibleStringSerializer::class)
    val albumId: String? = null,
    val fromUserBadges: List<String> = emptyList(), // список id наград отправителя
    val id: Long? = null,               // id сообщения
    val replyToId: Long? = null,
    val replyToText: String? = null,
    val replyToUser: String? = null,    // username автора цитируемого сообщения
    val replyToDisplayName: String? = null, // DisplayName автора цитируемого сообщения
    val replyToImageUrl: String? = null,    // превью картинки, если цитируется медиа
    val fromUserEquippedBadge: String? = null, // бейдж отправителя
    val isRead: Boolean? = null,
    val kind: String? = null,           // тип сообщения
    // Поля звонка:
    val callStatus: String? = null,     // статус звонка
    val callDuration: Int? = null,      // длительность звонка
    val reactions: List<MessageReaction> = emptyList()  // реакции на сообщение
)

/*
 * Sends one batch of base64 images as a single send_album socket request and returns the reply
 * from MessagingClient.send. A group chat sets only groupId, and a private chat sets only the
 * other user's name as recipient, so exactly one target is filled.
 */
package com.example.messapp

/**
 * Формирование и отправка WS-запроса send_album для пачки картинок.
 *
 * @param token — токен сессии
 * @param activity — контекст для otherUsername/groupId
 * @param chunk  батч base64-строк
 * @return [WsMessage] с подтверждением
 */
internal class AlbumSendRequest(
    private val token: String,
    private val activity: ChatActivity,
    private val chunk: List<String>
) {

    suspend fun send(): WsMessage {
        val to = if (activity.isGroup) null else activity.otherUsername
        val gid = if (activity.isGroup) activity.groupId else null
        return MessagingClient.send(WsMessage(
            type = "send_album",
            token = token,
            toUser = to,
            groupId = gid,
            imagesBase64 = chunk
        ), 180000L)
    }
}

/*
 * Sends one file payload as a send_file socket request carrying its name, MIME type, base64 data
 * and size, and returns MessagingClient.send's reply. Targeting works as in the album request:
 * groupId for groups, otherUsername otherwise, never both.
 */
package com.example.messapp

/**
 * Отправка одного файла как WS-запроса send_file.
 */
internal class FileSendRequest(
    private val token: String,
    private val activity: ChatActivity,
    private val payload: ChatActivity.FilePayload
) {

    suspend fun send(): WsMessage {
        val to = if (activity.isGroup) null else activity.otherUsername
        val gid = if (activity.isGroup) activity.groupId else null
        return MessagingClient.send(
            WsMessage(
                type = "send_file",
                token = token,
                toUser = to,
                groupId = gid,
                fileName = payload.name,
                fileMime = payload.mime,
                fileBase64 = payload.base64,
                fileSize = payload.size
            ),
            180000L
        )
    }
}

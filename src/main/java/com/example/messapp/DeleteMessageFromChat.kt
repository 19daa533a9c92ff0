/*
 * Deletes one message by its server id, either for everyone or only for the current user. Group
 * chats send the request straight through MessagingClient and wrap the reply as a SendResult.
 * One-to-one chats go through ChatRepository.deleteMessage instead. In both cases the message
 * leaves the list only on success.
 */
package com.example.messapp

import android.widget.Toast

internal suspend fun ChatActivity.deleteMessageFromChat(serverId: Long, forAll: Boolean) {
    val token = SessionManager(this).getToken()

    val result = if (isGroup) {
        val resp = MessagingClient.send(
            WsMessage(
                type = "delete_message",
                token = token,
                id = serverId,
                deleteForAll = forAll
            )
        )
        ChatRepository.SendResult(resp.success == true, resp.message)
    } else {
        ChatRepository.deleteMessage(
            otherUsername,
            serverId,
            forAll
        )
    }

    if (!result.ok) {
        Toast.makeText(this, result.error ?: "Не удалось удалить", Toast.LENGTH_SHORT).show()
        return
    }

    removeMessageFromList(serverId)
    Toast.makeText(this, if (forAll) "Удалено у всех" else "Удалено у вас", Toast.LENGTH_SHORT).show()
}

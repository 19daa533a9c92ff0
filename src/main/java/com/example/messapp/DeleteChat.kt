/*
 * Deletes the whole chat with otherUsername: it requires a stored token, sends a delete request,
 * and on success drops the local chat data and closes the activity.
 */
package com.example.messapp

import android.widget.Toast

internal suspend fun ChatActivity.deleteChat() {
    val token = SessionManager(this).getToken()
    if (token.isNullOrBlank()) {
        Toast.makeText(this, "Сессия истекла", Toast.LENGTH_SHORT).show()
        return
    }

    val resp = MessagingClient.send(
        WsMessage(
            type = "delete_chat",
            token = token,
            toUser = otherUsername
        )
    )

    if (resp.success != true) {
        Toast.makeText(this, resp.message ?: "Не удалось удалить чат", Toast.LENGTH_SHORT).show()
        return
    }

    ChatRepository.clearLocalChat(otherUsername)
    Toast.makeText(this, "Чат удалён", Toast.LENGTH_SHORT).show()
    // The activity is closed because the chat it shows no longer exists.
    finish()
}

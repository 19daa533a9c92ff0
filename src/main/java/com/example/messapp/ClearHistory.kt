/*
 * Clears the conversation history with otherUsername on the server and, only after a successful
 * reply, wipes the stored chat and the on-screen list.
 */
package com.example.messapp

import android.widget.Toast

internal suspend fun ChatActivity.clearHistory() {
    val token = SessionManager(this).getToken()
    if (token.isNullOrBlank()) {
        Toast.makeText(this, "Сессия истекла", Toast.LENGTH_SHORT).show()
        return
    }

    val resp = MessagingClient.send(
        WsMessage(
            type = "clear_history",
            token = token,
            toUser = otherUsername
        )
    )

    // A null success counts as failure, so only an explicit true goes on.
    if (resp.success != true) {
        Toast.makeText(this, resp.message ?: "Не удалось очистить историю", Toast.LENGTH_SHORT).show()
        return
    }

    ChatRepository.clearLocalChat(otherUsername)

    messages.clear()
    adapter?.refresh()
    updateScrollDownButton()

    Toast.makeText(this, "История очищена", Toast.LENGTH_SHORT).show()
}

/*
 * Blocks or unblocks otherUsername, with wasBlocked giving the state before the toggle. After a
 * successful server reply it flips otherBlockedByMe and updates the status line: a newly blocked
 * user shows a fixed placeholder, while unblocking reloads the real status.
 */
package com.example.messapp

import android.view.View
import android.widget.Toast

internal suspend fun ChatActivity.toggleBlock(wasBlocked: Boolean) {
    val token = SessionManager(this).getToken()
    if (token.isNullOrBlank()) {
        Toast.makeText(this, "Сессия истекла", Toast.LENGTH_SHORT).show()
        return
    }

    val type = if (wasBlocked) "unblock_user" else "block_user"
    val resp = MessagingClient.send(
        WsMessage(
            type = type,
            token = token,
            toUser = otherUsername
        )
    )

    if (resp.success != true) {
        Toast.makeText(this, resp.message ?: "Не удалось изменить блокировку", Toast.LENGTH_SHORT).show()
        return
    }

    // Set only after the server confirms, so a failed request leaves the flag unchanged.
    otherBlockedByMe = !wasBlocked

    if (!wasBlocked) {
        textStatus.visibility = View.VISIBLE
        textStatus.text = "был(а) давно"
        Toast.makeText(this, "Пользователь заблокирован", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(this, "Пользователь разблокирован", Toast.LENGTH_SHORT).show()
        loadUserStatus(otherUsername)
    }
}

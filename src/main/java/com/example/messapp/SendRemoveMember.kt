/*
 * Asks the server over MessagingClient to remove a member from the activity's group, then
 * refreshes the group info.
 */
package com.example.messapp

import android.widget.Toast

suspend fun GroupProfileActivity.sendRemoveMember(username: String) {
    val sessionManager = SessionManager(this)
    // Without a stored token the function returns silently and sends nothing.
    val token = sessionManager.getToken() ?: return
    val req = WsMessage(
        type = "remove_group_member",
        username = username,
        token = token,
        groupId = groupId
    )
    val resp = MessagingClient.send(req)
    // Only an explicit true counts as success, so a null success is shown as an error toast.
    if (resp.success == true) {
        loadGroupInfo()
    } else {
        Toast.makeText(this, resp.message ?: "Ошибка", Toast.LENGTH_SHORT).show()
    }
}

/*
 * Handles push traffic. Each new push token is saved through SessionManager. Data pushes whose
 * type starts with "group_call_" are repackaged as a WsMessage and handed to
 * MessagingClient.emitPush. All other pushes are dropped here.
 */
package com.example.messapp

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // A new SessionManager is created on every token refresh, with the service as its context.
        val session = SessionManager(this)
        session.saveFcmToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        val data = message.data
        // Pushes with no "type" key are ignored entirely.
        val type = data["type"] ?: return

        // Only group call pushes are forwarded to the messaging client
        if (type.startsWith("group_call_")) {
            // Fields are copied one-to-one from the data map. A missing or non-numeric groupId
            // becomes null instead of throwing.
            MessagingClient.emitPush(
                WsMessage(
                    type = type,
                    callId = data["callId"],
                    groupId = data["groupId"]?.toLongOrNull(),
                    fromUser = data["fromUser"],
                    groupName = data["groupName"],
                    username = data["username"],
                    displayName = data["displayName"],
                    target = data["target"],
                    kind = data["kind"],
                    payload = data["payload"]
                )
            )
        }
    }

    companion object {
        private const val CHANNEL_ID = "messapp_messages"
        private const val CHANNEL_NAME = "Сообщения"
    }
}

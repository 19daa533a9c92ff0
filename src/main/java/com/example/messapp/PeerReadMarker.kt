/*
 * Marks private-chat messages from the current peer as read as they arrive over the socket, one id
 * per call. Group messages, call entries and messages without an id are skipped.
 */
package com.example.messapp

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector, помечающий новые входящие сообщения собеседника как прочитанные.
 */
internal class PeerReadMarker(
    private val activity: ChatActivity
) : FlowCollector<WsMessage> {

    override suspend fun emit(msg: WsMessage) {
        if (msg.type != "new_message") return
        val cm = msg.chatMessage ?: return
        if (cm.groupId == null && cm.fromUser == activity.otherUsername) {
            if (cm.kind == "call") return
            cm.id?.let { activity.markPrivateRead(listOf(it)) }
        }
    }
}

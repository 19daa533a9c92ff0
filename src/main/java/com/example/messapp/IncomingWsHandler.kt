/*
 * Routes each live socket event to the matching ChatActivity update by its type string, and
 * ignores any other type. Deletion and reaction events without an id are dropped. A reaction event
 * with no list sets the reactions to an empty list.
 */
package com.example.messapp

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector для MessagingClient.incomingFlow — live WS события в чате.
 *
 * Обрабатывает: new_message, message_deleted, message_reaction.
 * Отметка прочтения входящих обрабатывается отдельным collector (PeerReadMarker),
 * чтобы не смешивать обязанности.
 */
internal class IncomingWsHandler(
    private val activity: ChatActivity
) : FlowCollector<WsMessage> {

    override suspend fun emit(msg: WsMessage) {
        when (msg.type) {
            "new_message" -> activity.handleIncomingMessage(msg.chatMessage)
            "message_deleted" -> msg.id?.let { activity.removeMessageFromList(it) }
            "message_reaction" -> {
                msg.id?.let { id ->
                    activity.updateGroupMessageReactions(id, msg.reactions ?: emptyList())
                }
            }
        }
    }
}

/*
 * Turns incoming socket events into chat repository updates, with one branch for each event
 * type string. Group events and unrecognized types are ignored. Repository work runs in coroutines
 * launched on the given scope, so emit returns quickly. Database branches wrap their work in
 * runCatching, so a failure ends that coroutine quietly.
 */
package com.example.messapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** Обработчик WS событий (new_message, message_deleted, reactions, read, dialogs). */
internal class WsMessageCollector(private val scope: CoroutineScope) : FlowCollector<WsMessage> {
    override suspend fun emit(msg: WsMessage) {
        when (msg.type) {
            "new_message" -> {
                val cm = msg.chatMessage ?: return
                // Only direct messages are handled here; a non-null groupId drops the event.
                if (cm.groupId != null) return
                val me = ChatRepository.myUsername() ?: return
                // The peer is the other side of the dialog: if me is "a" and the message went from
                // "a" to "b", the peer is "b"; if it came from "b", the peer is also "b".
                val peer = if (cm.fromUser == me) cm.toUser else cm.fromUser
                if (peer.isNullOrBlank()) return
                scope.launch { ChatRepository.sync(peer) }
            }
            "message_deleted" -> {
                val removedId = msg.id ?: return
                if (msg.groupId != null) return
                scope.launch {
                    runCatching {
                        ChatRepository.markMessageDeleted(removedId)
                        val me = ChatRepository.myUsername() ?: return@launch
                        // The deleted id is not mapped to a peer here, so every peer of the
                        // current user is synced.
                        for (peer in ChatRepository.dao().peers(me)) ChatRepository.sync(peer)
                    }
                }
            }
            "message_reaction" -> {
                val id = msg.id ?: return
                if (msg.groupId != null) return
                scope.launch {
                    runCatching {
                        val me = ChatRepository.myUsername() ?: return@launch
                        ChatRepository.dao().setReactionsEverywhere(
                            me,
                            id,
                            ChatRepository.encodeReactions(msg.reactions ?: emptyList()),
                        )
                        // A change signal goes only to peers that own this server id, and only
                        // after the reactions are written.
                        for (peer in ChatRepository.dao().peersForServerIds(me, listOf(id))) {
                            ChatRepository._changes.tryEmit(peer)
                        }
                    }
                }
            }
            "messages_read" -> {
                val ids = msg.messageIds ?: return
                if (ids.isEmpty()) return
                val me = ChatRepository.myUsername() ?: return
                // Non-positive and repeated ids are dropped, so [5, 0, 5, -1, 7] becomes [5, 7].
                val clean = ids.filter { it > 0L }.distinct()
                if (clean.isEmpty()) return
                scope.launch {
                    runCatching {
                        val peers = ChatRepository.dao().peersForServerIds(me, clean)
                        ChatRepository.dao().markReadByPeer(me, clean)
                        // Signals go out after the read flags are written, so listeners see the
                        // updated rows.
                        for (peer in peers) ChatRepository._changes.tryEmit(peer)
                    }
                }
            }
            "dialog_updated" -> scope.launch { ChatRepository.refreshDialogs() }
        }
    }
}

/*
 * Mirrors each Room emission into the activity's in-memory messages list, refreshes the adapter,
 * then decides where the list should be scrolled. An empty emission clears the list and only
 * updates the scroll-down button. The first non-empty emission marks visible messages read and
 * restores the saved position. Later emissions either jump to the bottom or reapply the anchor
 * captured before the list was replaced. Scroll work is posted to the RecyclerView so it runs
 * after the refreshed adapter has been laid out.
 */
package com.example.messapp

import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector для Flow<List<LocalMessage>> — обновление списка сообщений из Room.
 */
internal class LocalMessagesCollector(
    private val activity: ChatActivity
) : FlowCollector<List<LocalMessage>> {

    override suspend fun emit(localMessages: List<LocalMessage>) {
        if (localMessages.isEmpty()) {
            activity.messages.clear()
            activity.adapter?.refresh()
            activity.updateScrollDownButton()
            return
        }

        // initialScrollDone stays false until the first non-empty list arrives, so an anchor is
        // captured only once a rendered list exists to anchor to.
        val wasInitialScroll = !activity.initialScrollDone
        val savedScroll: ChatActivity.ScrollAnchor? = if (!wasInitialScroll) activity.captureScrollAnchor() else null
        // Прилипаем к низу, если пользователь и так почти там, либо пришло его сообщение.
        val shouldStickToBottom = wasInitialScroll || activity.isNearBottom()
        // The old size is read before messages is cleared, because the growth check below compares
        // against the previous list.
        val oldSize = activity.messages.size
        val lastIsMine = localMessages.lastOrNull()?.fromUser == activity.myUsername
        activity.messages.clear()
        activity.messages.addAll(localMessages.map {
            ChatMessage(
                fromUser = it.fromUser,
                toUser = if (it.fromUser == activity.myUsername) activity.otherUsername else activity.myUsername,
                text = it.text,
                timestamp = it.timestamp,
                imageUrl = it.imageUrl,
                fileUrl = it.fileUrl,
                fileName = it.fileName,
                fileMime = it.fileMime,
                fileSize = it.fileSize,
                imageUrls = ChatRepository.imageUrlsOf(it.imageUrlsJson),
                albumId = it.albumId,
                id = it.serverId,
                replyToId = it.replyToId,
                replyToText = it.replyToText,
                replyToUser = it.replyToUser,
                replyToDisplayName = it.replyToDisplayName,
                replyToImageUrl = it.replyToImageUrl,
                isRead = it.readByPeer,
                kind = it.kind,
                callStatus = it.callStatus,
                callDuration = it.callDuration,
                reactions = ChatRepository.reactionsOf(it.reactionsJson)
            )
        })
        activity.adapter?.refresh()

        if (wasInitialScroll) {
            // Первый рендер списка — после layout восстанавливаем позицию прокрутки.
            activity.initialScrollDone = true
            activity.markVisibleMessagesRead()
            activity.recyclerView.post { activity.restoreScrollPosition(); activity.updateScrollDownButton() }
        } else {
            // The view scrolls to the bottom only when the list grew. For example, going from 10
            // to 11 messages while the user is near the bottom, or when the new last message is
            // theirs, scrolls down. A reaction update that keeps 10 messages reapplies the anchor.
            val grew = activity.messages.size > oldSize
            val toBottom = grew && (shouldStickToBottom || lastIsMine)
            activity.recyclerView.post {
                if (toBottom) {
                    activity.scrollToBottom()
                } else {
                    activity.applyScrollAnchor(savedScroll)
                    activity.updateScrollDownButton()
                }
            }
        }
    }
}

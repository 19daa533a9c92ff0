/*
 * Orders chat messages by timestamp, oldest first, comparing a before b.
 */
package com.example.messapp

class LoadMessagesAscendingComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage) = compareValues(a.timestamp, b.timestamp)
}

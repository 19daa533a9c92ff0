/*
 * Orders chat messages newest first by timestamp, through swapped arguments.
 */
package com.example.messapp

class ApplyMessagesDescendingComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage) = compareValues(b.timestamp, a.timestamp)
}

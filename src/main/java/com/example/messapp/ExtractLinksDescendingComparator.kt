/*
 * Orders chat messages by timestamp, newest first, through swapped arguments.
 */
package com.example.messapp

class ExtractLinksDescendingComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage) = compareValues(b.timestamp, a.timestamp)
}

/*
 * Serializable reaction record holding an emoji, its count and the reacting users.
 */
package com.example.messapp

import kotlinx.serialization.Serializable

@Serializable
data class MessageReaction(
    val emoji: String,
    val count: Int = 0,
    val users: List<String> = emptyList()
)

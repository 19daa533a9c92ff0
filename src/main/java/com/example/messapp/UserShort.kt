/*
 * Serializable short user card for member pickers, search results and group member lists.
 */
package com.example.messapp

import kotlinx.serialization.Serializable

@Serializable
data class UserShort(
    val username: String,
    val displayName: String,
    val avatarUrl: String? = null
)

/*
 * Holds one message's text, author, publish time as a string, and three flags: confirmation
 * required, read and personal.
 */
package de.allaro.wachdienst.data.model

data class MessageDto(
    val id: Int,
    val title: String,
    val body: String,
    val author: String,
    val publishedAt: String,
    val requiresConfirmation: Boolean,
    val read: Boolean,
    val personal: Boolean
)

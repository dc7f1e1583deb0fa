/*
 * Wraps a list of TeamMessageDto entries in a single data field.
 */
package de.allaro.wachdienst.data.model

data class TeamMessagesResponse(
    val data: List<TeamMessageDto>,
)

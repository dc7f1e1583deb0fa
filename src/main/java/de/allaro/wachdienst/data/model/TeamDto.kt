/*
 * Team entry in which color and lastMessageAt may be null, while memberCount is always set.
 */
package de.allaro.wachdienst.data.model

data class TeamDto(
    val id: Int,
    val name: String,
    val color: String?,
    val memberCount: Int,
    val lastMessageAt: String?,
)

/*
 * Wraps a list of TeamDto entries in the same single data field shape.
 */
package de.allaro.wachdienst.data.model

data class TeamsResponse(
    val data: List<TeamDto>,
)

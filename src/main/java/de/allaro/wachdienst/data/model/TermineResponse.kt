/*
 * Wraps a list of TerminDto entries in a data field, like TeamsResponse.
 */
package de.allaro.wachdienst.data.model

data class TermineResponse(
    val data: List<TerminDto>,
)

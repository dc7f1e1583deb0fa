/*
 * Carries an id and a startedAt timestamp, kept as an unparsed string.
 */
package de.allaro.wachdienst.data.model

data class StartRunResponse(
    val id: Int,
    val startedAt: String,
)

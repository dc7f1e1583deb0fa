/*
 * Holds one text entry with an id and start and end times, kept as strings.
 */
package de.allaro.wachdienst.data.model

data class ArbeitszeitHinweisDto(
    val id: Int,
    val startedAt: String,
    val endedAt: String,
    val text: String,
)

/*
 * Describes one event; note may be null and photoIds defaults to an empty list.
 */
package de.allaro.wachdienst.data.model

data class InterventionEventDto(
    val id: Int,
    val type: String,
    val label: String,
    val note: String?,
    val photoIds: List<Int> = emptyList(),
    val occurredAt: String,
)

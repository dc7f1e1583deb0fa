/*
 * Holds an id, an optional type and color, and required start and end date strings.
 */
package de.allaro.wachdienst.data.model

data class PlanAbwesenheitTagDto(
    val id: Int,
    val type: String?,
    val color: String?,
    val startDate: String,
    val endDate: String,
)

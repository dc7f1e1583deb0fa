/*
 * Holds an id and name; abbreviation, start and end times may be null.
 */
package de.allaro.wachdienst.data.model

data class PlanSchichtDto(
    val id: Int,
    val name: String,
    val abbreviation: String?,
    val startTime: String?,
    val endTime: String?,
)

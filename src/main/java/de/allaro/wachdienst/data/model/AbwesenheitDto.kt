/*
 * One absence entry: start and end dates as strings, fractional day count, status, withdrawal
 * flag.
 */
package de.allaro.wachdienst.data.model

data class AbwesenheitDto(
    val id: Int,
    val type: String?,
    val color: String?,
    val startDate: String,
    val endDate: String,
    val days: Double,
    val status: String,
    val comment: String?,
    val zuruecknehmbar: Boolean,
)

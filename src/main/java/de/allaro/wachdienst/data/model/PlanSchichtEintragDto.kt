/*
 * Holds one dated entry: the shift name, optional display and place fields, the break in minutes
 * and the hour totals.
 */
package de.allaro.wachdienst.data.model

data class PlanSchichtEintragDto(
    val id: Int,
    val date: String,
    val shiftName: String,
    val abbreviation: String?,
    val color: String?,
    val customer: String?,
    val site: String?,
    val startTime: String?,
    val endTime: String?,
    val breakMinutes: Int,
    val note: String?,
    val hours: Double,
    val nightHours: Double,
    val sundayHours: Double,
    val holidayHours: Double,
)

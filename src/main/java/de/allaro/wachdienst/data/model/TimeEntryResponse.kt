/*
 * Carries one time entry's date, start time, an optional end, break minutes and a break flag.
 */
package de.allaro.wachdienst.data.model

data class TimeEntryResponse(
    val id: Int,
    val date: String,
    val startedAt: String,
    val endedAt: String?,
    val breakMinutes: Int,
    val onBreak: Boolean
)

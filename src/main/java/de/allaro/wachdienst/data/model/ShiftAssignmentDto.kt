package de.allaro.wachdienst.data.model

/**
 * Optional fields may be null and are not checked here. Missing status fields default to an open
 * shift that is not from yesterday, has no end time and has no PSA confirmation.
 */
data class ShiftAssignmentDto(
    val id: Int,
    val date: String,
    val shift: ShiftSummaryDto,
    val customer: String?,
    val site: String?,
    val startTime: String?,
    val endTime: String?,
    val breakMinutes: Int?,
    val note: String?,
    // Schicht noch nicht beendet
    val openNow: Boolean = true,
    // Schicht von gestern
    val fromYesterday: Boolean = false,
    // Ausstempel-Zeitpunkt der Schicht
    val endedAt: String? = null,
    val psaBestaetigt: Boolean = false,
)

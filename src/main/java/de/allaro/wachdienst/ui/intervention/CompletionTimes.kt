package de.allaro.wachdienst.ui.intervention

/**
 * Die Zeiten des Einsatzes (Alarm, Eintreffen, Abfahrt); [abgebrochen]
 * markiert einen abgebrochenen Einsatz.
 */
private data class CompletionTimes(
    val alarmAt: String?,
    val arrivedAt: String?,
    val departedAt: String?,
    val abgebrochen: Boolean = false
)

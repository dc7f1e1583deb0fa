/*
 * Wraps one time entry under the JSON key data, and that entry may be null.
 */
package de.allaro.wachdienst.data.model

data class CurrentTimeEntryResponse(
    val data: TimeEntryResponse?,
)

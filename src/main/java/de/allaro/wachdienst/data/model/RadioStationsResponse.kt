/*
 * Wraps the list of radio stations in a single data field.
 */
package de.allaro.wachdienst.data.model

data class RadioStationsResponse(
    val data: List<RadioStationDto>
)

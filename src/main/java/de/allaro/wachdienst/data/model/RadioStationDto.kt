/*
 * Describes one radio station by its group, its name and a URL string.
 */
package de.allaro.wachdienst.data.model

data class RadioStationDto(
    val group: String,
    val name: String,
    val url: String
)

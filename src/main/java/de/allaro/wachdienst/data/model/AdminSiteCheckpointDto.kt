/*
 * Describes one checkpoint with an optional tag identifier, optional latitude and longitude, and a
 * list of patrol name strings.
 */
package de.allaro.wachdienst.data.model

data class AdminSiteCheckpointDto(
    val id: Int,
    val name: String,
    val tagIdentifier: String?,
    val latitude: Double?,
    val longitude: Double?,
    val patrols: List<String>,
)

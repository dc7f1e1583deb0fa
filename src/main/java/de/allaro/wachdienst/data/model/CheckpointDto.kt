/*
 * Describes one checkpoint: order, mandatory and flexible flags, and optional coordinates, tag,
 * radius, dwell time and geofence.
 */
package de.allaro.wachdienst.data.model

data class CheckpointDto(
    val id: Int,
    val name: String,
    val position: Int,
    val mandatory: Boolean,
    val flexible: Boolean,
    val latitude: Double?,
    val longitude: Double?,
    val tagIdentifier: String?,
    val radiusMeters: Int?,
    val minDwellSeconds: Int?,
    val description: String? = null,
    val workTimeAction: String? = null,
    val areaTimeAction: String? = null,
    val autoLogout: Boolean = false,
    val geofenceShape: String?,
    val geofencePoints: List<List<Double>>?,
)

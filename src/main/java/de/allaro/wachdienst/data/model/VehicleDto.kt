/*
 * Describes one vehicle; odometerKm and inspectionStatus may be null, and planned defaults to
 * false.
 */
package de.allaro.wachdienst.data.model

data class VehicleDto(
    val id: Int,
    val licensePlate: String,
    val displayName: String,
    val odometerKm: Int?,
    val planned: Boolean = false,
    val inspectionStatus: String?
)

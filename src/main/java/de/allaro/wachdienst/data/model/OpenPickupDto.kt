/*
 * Requires a vehicle id, while plate and odometer kilometres may be null.
 */
package de.allaro.wachdienst.data.model

data class OpenPickupDto(
    val vehicleId: Int,
    val licensePlate: String?,
    val odometerKm: Int?
)

/*
 * Pairs the required and satisfied flags with a vehicle id, license plate, reason and open pickup,
 * each of which may be null.
 */
package de.allaro.wachdienst.data.model

data class ShiftVehicleDto(
    val required: Boolean,
    val satisfied: Boolean,
    val vehicleId: Int?,
    val licensePlate: String?,
    val reason: String?,
    val openPickup: OpenPickupDto?
)

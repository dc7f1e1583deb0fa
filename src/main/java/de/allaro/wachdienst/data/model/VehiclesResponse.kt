/*
 * Wraps a list of VehicleDto together with an optional OpenPickupDto that defaults to null.
 */
package de.allaro.wachdienst.data.model

data class VehiclesResponse(
    val data: List<VehicleDto>,
    val openPickup: OpenPickupDto? = null
)

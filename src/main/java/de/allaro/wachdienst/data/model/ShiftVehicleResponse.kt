/*
 * Wraps exactly one ShiftVehicleDto in a data field declared non-null.
 */
package de.allaro.wachdienst.data.model

data class ShiftVehicleResponse(val data: ShiftVehicleDto)

package de.allaro.wachdienst.ui.vehicle

import de.allaro.wachdienst.data.model.VehicleDto

/**
 * Binds one vehicle to the select callback so the row receives a no-argument click handler.
 */
private class VehicleSelectAction(private val onSelect: (VehicleDto) -> Unit, private val vehicle: VehicleDto) :
    () -> Unit {
    override fun invoke() {
        onSelect(vehicle)
    }
}

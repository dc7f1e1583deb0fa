package de.allaro.wachdienst.ui.vehicle

import de.allaro.wachdienst.data.model.VehicleDto

/**
 * Maps a list index to the caller's key; an index outside items throws.
 */
class VehicleStepKeyOf(private val key: (VehicleDto) -> Any, private val items: List<VehicleDto>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

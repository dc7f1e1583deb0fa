package de.allaro.wachdienst.ui.vehicle

import de.allaro.wachdienst.data.model.VehicleDto

/**
 * Maps a list index to the caller's content type; the index must lie within items, otherwise it
 * throws.
 */
class VehicleStepContentTypeOf(private val contentType: (VehicleDto) -> Any?, private val items: List<VehicleDto>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

package de.allaro.wachdienst.ui.vehicle

/**
 * Returns null for every item, so all rows share one content type.
 */
object VehicleStepDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}

package de.allaro.wachdienst.ui.vehicle

/**
 * Steps of the vehicle flow; ordinal order follows declaration order.
 */
enum class Step {
    VEHICLE, PHOTOS, CONDITION, ODOMETER
}

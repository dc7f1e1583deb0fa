/*
 * Holds a von–bis range with anspruch, verbraucht and rest as Double values.
 */
package de.allaro.wachdienst.data.model

data class UrlaubskontoDto(
    val von: String,
    val bis: String,
    val anspruch: Double,
    val verbraucht: Double,
    val rest: Double
)

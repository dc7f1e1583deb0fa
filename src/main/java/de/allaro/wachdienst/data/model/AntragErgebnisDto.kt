/*
 * Holds an id, a status string and a days value kept as a Double, so it can carry fractions.
 */
package de.allaro.wachdienst.data.model

data class AntragErgebnisDto(
    val id: Int,
    val status: String,
    val days: Double,
)

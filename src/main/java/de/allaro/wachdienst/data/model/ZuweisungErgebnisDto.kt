/*
 * Holds two Int counts, angelegt and uebersprungen.
 */
package de.allaro.wachdienst.data.model

data class ZuweisungErgebnisDto(
    val angelegt: Int,
    val uebersprungen: Int
)

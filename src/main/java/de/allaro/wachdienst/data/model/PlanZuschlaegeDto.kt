/*
 * Carries three percentage values, each nullable, so any of them may be missing.
 */
package de.allaro.wachdienst.data.model

data class PlanZuschlaegeDto(
    val nachtProzent: Double?,
    val sonntagProzent: Double?,
    val feiertagProzent: Double?
)

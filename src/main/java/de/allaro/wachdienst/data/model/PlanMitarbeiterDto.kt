/*
 * Pairs a numeric id with a required, non-null name string.
 */
package de.allaro.wachdienst.data.model

data class PlanMitarbeiterDto(
    val id: Int,
    val name: String,
)

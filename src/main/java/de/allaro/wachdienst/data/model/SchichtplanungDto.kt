/*
 * Bundles shifts, employees and assignments for the range between the von and bis strings.
 */
package de.allaro.wachdienst.data.model

data class SchichtplanungDto(
    val von: String,
    val bis: String,
    val shifts: List<PlanSchichtDto>,
    val employees: List<PlanMitarbeiterDto>,
    val assignments: List<PlanZuweisungDto>
)

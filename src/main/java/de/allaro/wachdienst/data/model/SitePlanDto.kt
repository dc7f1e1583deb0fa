/*
 * Describes one site plan by id, titel, typ and groesse, all four non-null.
 */
package de.allaro.wachdienst.data.model

data class SitePlanDto(
    val id: Int,
    val titel: String,
    val typ: String,
    val groesse: String
)

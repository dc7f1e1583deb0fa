/*
 * Holds four non-null Double totals in stunden, nacht, sonntag and feiertag.
 */
package de.allaro.wachdienst.data.model

data class PlanSummeDto(
    val stunden: Double,
    val nacht: Double,
    val sonntag: Double,
    val feiertag: Double,
)

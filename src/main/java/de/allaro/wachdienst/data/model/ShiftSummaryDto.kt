/*
 * Holds a shift's name, abbreviation and optional color string, compared by value.
 */
package de.allaro.wachdienst.data.model

data class ShiftSummaryDto(
    val name: String,
    val abbreviation: String,
    val color: String?
)

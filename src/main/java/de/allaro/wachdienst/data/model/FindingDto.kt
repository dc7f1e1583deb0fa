/*
 * Finding option with a key, a label, an optional icon and a critical flag, with all fields mapped
 * by property name.
 */
package de.allaro.wachdienst.data.model

data class FindingDto(
    val key: String,
    val label: String,
    val icon: String?,
    val critical: Boolean,
)

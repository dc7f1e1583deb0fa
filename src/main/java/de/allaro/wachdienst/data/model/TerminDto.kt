/*
 * Holds art with its artText, titel and both times as strings, where beschreibung, ort and endetAm
 * may be null.
 */
package de.allaro.wachdienst.data.model

data class TerminDto(
    val id: Int,
    val art: String,
    val artText: String,
    val titel: String,
    val beschreibung: String?,
    val ort: String?,
    val beginntAm: String,
    val endetAm: String?,
    val ganztaegig: Boolean,
)

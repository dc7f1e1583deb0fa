/*
 * Pairs the frei flag with a nullable TagBelegungDto held in checkpoint.
 */
package de.allaro.wachdienst.data.model

data class TagPruefungDto(
    val frei: Boolean,
    val checkpoint: TagBelegungDto?,
)

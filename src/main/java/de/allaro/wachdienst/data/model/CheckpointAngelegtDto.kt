/*
 * Carries only id, name and position, a subset of CheckpointDto's fields.
 */
package de.allaro.wachdienst.data.model

data class CheckpointAngelegtDto(
    val id: Int,
    val name: String,
    val position: Int,
)

/*
 * Holds one patrol by id and name, with an optional site, an optional customer and its
 * checkpoints.
 */
package de.allaro.wachdienst.data.model

data class AdminPatrolDto(
    val id: Int,
    val name: String,
    val site: String?,
    val customer: String?,
    val checkpoints: List<AdminCheckpointDto>,
)

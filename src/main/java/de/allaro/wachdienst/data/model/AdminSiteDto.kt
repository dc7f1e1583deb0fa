/*
 * Groups a site's optional customer with nested lists of its patrols and its checkpoints.
 */
package de.allaro.wachdienst.data.model

data class AdminSiteDto(
    val id: Int,
    val name: String,
    val customer: String?,
    val patrols: List<AdminSitePatrolDto>,
    val checkpoints: List<AdminSiteCheckpointDto>,
)

/*
 * Bundles id, name, a nullable site, a list of patrol names and the geloescht flag.
 */
package de.allaro.wachdienst.data.model

data class TagBelegungDto(
    val id: Int,
    val name: String,
    val site: String?,
    val patrols: List<String>,
    val geloescht: Boolean,
)

/*
 * Holds one patrol; description, customer and site may be null.
 */
package de.allaro.wachdienst.data.model

data class PatrolDto(
    val id: Int,
    val name: String,
    val description: String?,
    val customer: String?,
    val site: String?,
    val checkpointsCount: Int,
)

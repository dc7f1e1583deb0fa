/*
 * Holds a flat site list alongside grouped sites; groups falls back to an empty list when a Kotlin
 * caller leaves it out.
 */
package de.allaro.wachdienst.data.model

data class SitesResponse(
    val data: List<SiteDto>,
    val groups: List<SiteGroupDto> = emptyList()
)

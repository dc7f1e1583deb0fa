/*
 * Groups a list of sites under a single non-null customer name.
 */
package de.allaro.wachdienst.data.model

data class SiteGroupDto(
    val customer: String,
    val sites: List<SiteDto>
)

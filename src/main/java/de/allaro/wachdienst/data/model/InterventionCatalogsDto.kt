/*
 * Bundles the reasons entries with findingGroups; neither list may be null.
 */
package de.allaro.wachdienst.data.model

data class InterventionCatalogsDto(
    val reasons: List<CatalogEntryDto>,
    val findingGroups: List<FindingGroupDto>,
)

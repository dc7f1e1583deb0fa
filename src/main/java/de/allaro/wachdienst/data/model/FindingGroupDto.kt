/*
 * Holds a group name together with its list of finding entries.
 */
package de.allaro.wachdienst.data.model

data class FindingGroupDto(val group: String, val items: List<FindingDto>)

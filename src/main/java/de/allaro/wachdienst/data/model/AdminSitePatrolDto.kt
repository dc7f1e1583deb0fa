/*
 * Holds only a patrol's id and name, in the form used inside AdminSiteDto.
 */
package de.allaro.wachdienst.data.model

data class AdminSitePatrolDto(val id: Int, val name: String)

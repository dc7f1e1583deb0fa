/*
 * Wraps a list of AdminSiteDto entries under a single data field.
 */
package de.allaro.wachdienst.data.model

data class AdminSitesResponse(val data: List<AdminSiteDto>)

/*
 * Wraps a list of AdminPatrolDto entries under a single data field.
 */
package de.allaro.wachdienst.data.model

data class AdminPatrolsResponse(val data: List<AdminPatrolDto>)

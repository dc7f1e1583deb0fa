/*
 * Wraps a list of PatrolDto values in a single data property.
 */
package de.allaro.wachdienst.data.model

data class PatrolsResponse(val data: List<PatrolDto>)

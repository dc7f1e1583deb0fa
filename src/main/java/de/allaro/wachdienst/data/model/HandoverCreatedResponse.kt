/*
 * Holds just one integer id, compared by value as a data class.
 */
package de.allaro.wachdienst.data.model

data class HandoverCreatedResponse(val id: Int)

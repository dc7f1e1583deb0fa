/*
 * Holds only cancelledAt, as a plain String that can never be null.
 */
package de.allaro.wachdienst.data.model

data class InterventionCancelledResponse(val cancelledAt: String)

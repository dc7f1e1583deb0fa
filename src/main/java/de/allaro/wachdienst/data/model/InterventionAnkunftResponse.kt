/*
 * Holds only arrivedAt, as a plain String that can never be null.
 */
package de.allaro.wachdienst.data.model

data class InterventionAnkunftResponse(val arrivedAt: String)

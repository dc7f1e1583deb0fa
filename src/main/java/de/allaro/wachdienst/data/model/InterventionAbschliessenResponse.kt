/*
 * Pairs an integer id with departedAt, kept as a plain unparsed String.
 */
package de.allaro.wachdienst.data.model

data class InterventionAbschliessenResponse(val id: Int, val departedAt: String)

/*
 * Holds an id, a label and occurredAt; none of the three may be null.
 */
package de.allaro.wachdienst.data.model

data class InterventionEventCreatedResponse(val id: Int, val label: String, val occurredAt: String)

/*
 * Wraps a list of event types under the JSON key data.
 */
package de.allaro.wachdienst.data.model

data class EventTypesResponse(
    val data: List<EventTypeDto>,
)

/*
 * Wraps a list of MessageDto under a single field named data.
 */
package de.allaro.wachdienst.data.model

data class MessagesResponse(val data: List<MessageDto>)

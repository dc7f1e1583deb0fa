/*
 * Holds an entry's type text, integer id and name, all three non-null.
 */
package de.allaro.wachdienst.data.model

data class ListenEintragDto(
    val typ: String,
    val id: Int,
    val name: String
)

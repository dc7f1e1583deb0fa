/*
 * Holds a name and a phone number as text, and either may be null.
 */
package de.allaro.wachdienst.data.model

data class OpsCenterDto(
    val name: String?,
    val phone: String?
)

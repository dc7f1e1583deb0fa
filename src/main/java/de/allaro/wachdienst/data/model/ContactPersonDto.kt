/*
 * A contact with a required name, a type that defaults to "ansprechpartner" when built in Kotlin,
 * and optional position, phone and email.
 */
package de.allaro.wachdienst.data.model

data class ContactPersonDto(
    val name: String,
    val type: String = "ansprechpartner",
    val position: String?,
    val phone: String?,
    val email: String?,
)

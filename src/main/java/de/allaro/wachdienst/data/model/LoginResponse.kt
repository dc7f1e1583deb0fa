/*
 * Pairs a token string with a UserDto, and both fields are required.
 */
package de.allaro.wachdienst.data.model

data class LoginResponse(
    val token: String,
    val user: UserDto
)

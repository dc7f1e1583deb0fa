/*
 * Carries one message string, which may be null.
 */
package de.allaro.wachdienst.data.model

data class ApiErrorResponse(
    val message: String?,
)

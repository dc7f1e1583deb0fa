/*
 * Holds a user's identity, tenant and admin flag; app access, ops center and branding may be null,
 * and unreadMessages defaults to 0.
 */
package de.allaro.wachdienst.data.model

data class UserDto(
    val id: Int,
    val name: String,
    val email: String,
    val tenantId: Int,
    val isAdministrator: Boolean,
    val appAccess: AppAccess?,
    val opsCenter: OpsCenterDto?,
    val branding: Branding?,
    val unreadMessages: Int = 0
)

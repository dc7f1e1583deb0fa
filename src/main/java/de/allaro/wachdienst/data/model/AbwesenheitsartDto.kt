/*
 * One absence type: name, optional color, paid flag and whether approval is required.
 */
package de.allaro.wachdienst.data.model

data class AbwesenheitsartDto(
    val id: Int,
    val name: String,
    val color: String?,
    val paid: Boolean,
    val requiresApproval: Boolean,
)

package de.allaro.wachdienst.data.model

/** Checkpoint mit Ort und Tag-Zuordnung. */
data class AdminCheckpointDto(
    val id: Int,
    val name: String,
    val position: Int,
    val mandatory: Boolean,
    val flexible: Boolean = false,
    val areaTimeAction: String?,
    val tagIdentifier: String?,
    val latitude: Double?,
    val longitude: Double?,
)

/*
 * Reports one checkpoint scan; distance in meters and warning may be null.
 */
package de.allaro.wachdienst.data.model

data class ScanResponse(
    val id: Int,
    val checkpointId: Int,
    val scannedAt: String,
    val distanceMeters: Int?,
    val warning: String?
)

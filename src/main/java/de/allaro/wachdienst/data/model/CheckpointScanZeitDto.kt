/*
 * Gson-mapped pair of a checkpoint id and a scan time string, which may be null.
 */
package de.allaro.wachdienst.data.model

import com.google.gson.annotations.SerializedName

data class CheckpointScanZeitDto(
    @SerializedName("checkpoint_id") val checkpointId: Int,
    @SerializedName("scanned_at")    val scannedAt: String?,
)

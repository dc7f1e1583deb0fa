/*
 * Gson-mapped reply with an id, an ended_at time string and an optional warning.
 */
package de.allaro.wachdienst.data.model

import com.google.gson.annotations.SerializedName

data class CompleteRunResponse(
    val id: Int,
    @SerializedName("ended_at") val endedAt: String,
    val warning: String?,
)

/*
 * Gson-mapped reply carrying an id and its occurred_at time as a raw string.
 */
package de.allaro.wachdienst.data.model

import com.google.gson.annotations.SerializedName

data class EventCreatedResponse(
    val id: Int,
    @SerializedName("occurred_at") val occurredAt: String,
)

/*
 * Gson-mapped event type: an id and a name, optional icon and color strings, and the is_alarm
 * flag.
 */
package de.allaro.wachdienst.data.model

import com.google.gson.annotations.SerializedName

data class EventTypeDto(
    val id: Int,
    val name: String,
    val icon: String?,
    val color: String?,
    @SerializedName("is_alarm") val isAlarm: Boolean,
)

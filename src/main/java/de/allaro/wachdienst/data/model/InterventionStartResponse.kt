/*
 * Holds an integer id with an alarm-received timestamp kept as raw text.
 */
package de.allaro.wachdienst.data.model

data class InterventionStartResponse(
    val id: Int,
    val alarmReceivedAt: String
)

/*
 * Holds one intervention's reason, received time, site and event list as values.
 */
package de.allaro.wachdienst.data.model

/**
 * Only arrivedAt, departedAt and cancelledAt may be null; every other field must be set.
 */
data class InterventionDetailDto(
    val id: Int,
    val alarmReason: String,
    val alarmReasonLabel: String,
    val alarmReceivedAt: String,
    val arrivedAt: String?,
    val departedAt: String?,
    val cancelledAt: String?,
    val site: SiteDto,
    val events: List<InterventionEventDto>,
)

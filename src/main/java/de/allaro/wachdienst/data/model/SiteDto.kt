/*
 * Carries one site's identity, address, alarm, contact, document and coordinate details; only id,
 * name and isAlarmObject are non-null without a default.
 */
package de.allaro.wachdienst.data.model

/**
 * Kotlin callers may leave out the five defaulted parameters, which leaves both document flags
 * false and the remaining three null.
 */
data class SiteDto(
    val id: Int,
    val name: String,
    val objectNumber: String?,
    val address: String?,
    val customer: String?,
    val isAlarmObject: Boolean,
    val keyNumber: String?,
    val emaCode: String?,
    val einsatzhinweis: String? = null,
    val nslName: String?,
    val nslPhone: String?,
    val hasDienstanweisung: Boolean = false,
    val dienstanweisungName: String?,
    val hasAlarmPlan: Boolean = false,
    val alarmPlanName: String?,
    val latitude: Double? = null,
    val longitude: Double? = null,
)

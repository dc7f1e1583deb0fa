/*
 * Month-level plan read by Gson: the monat string, the voriger and naechster strings, the shift
 * entries, the absence days, a totals object and a surcharges object.
 */
package de.allaro.wachdienst.data.model

import com.google.gson.annotations.SerializedName

data class DienstplanDto(
    val monat: String,
    @SerializedName("voriger")
    val voriger: String,
    @SerializedName("naechster")
    val naechster: String,
    val schichten: List<PlanSchichtEintragDto>,
    @SerializedName("abwesenheiten")
    val abwesenheiten: List<PlanAbwesenheitTagDto>,
    val summe: PlanSummeDto,
    val zuschlaege: PlanZuschlaegeDto,
)

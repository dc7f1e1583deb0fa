/*
 * Holds a shift's objects in data, plus optional eintraege entries that default to null.
 */
package de.allaro.wachdienst.data.model

data class ShiftObjekteResponse(
    val data: List<ShiftObjektDto>,
    val eintraege: List<ListenEintragDto>? = null,
)

package de.allaro.wachdienst.data.model

// ── Fahrzeugstatus ────────────────────────────────────────────────────────────

data class ShiftVehicleResponse(val data: ShiftVehicleDto)

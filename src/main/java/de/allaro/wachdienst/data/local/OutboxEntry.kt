package de.allaro.wachdienst.data.local

/**
 * Ein vorgemerkter Auftrag an den Server, der später gesendet wird.
 *
 * @param kind           Art des Eintrags (siehe KIND_-Konstanten).
 * @param interventionId Einsatz-ID.
 * @param payload        Nutzdaten.
 * @param filePath       Pfad zu einer zugehörigen Datei.
 * @param attempts       Anzahl bisheriger Sendeversuche.
 * @param targetId       Ziel-ID.
 */
data class OutboxEntry(
    val id: Long,
    val kind: String,
    val interventionId: Int,
    val payload: String?,
    val filePath: String?,
    val attempts: Int,
    val targetId: Int = 0,
    /**
     * Benutzer-ID, der dieser Eintrag gehört.
     */
    val ownerId: Int = 0,
) {
    /**
     * These strings are the stored kind values of queued entries; changing one leaves existing
     * entries with the old value unmatched.
     */
    companion object {
        // Einsätze
        const val KIND_ARRIVAL = "intervention_arrival"
        /**
         * Einsatz-Eintrag; interventionId names the Einsatz it belongs to.
         */
        const val KIND_COMPLETE = "intervention_complete"
        const val KIND_CANCEL = "intervention_cancel"
        const val KIND_FINDING = "intervention_finding"
        // Patrouillen
        const val KIND_PATROL_TRACK = "patrol_track"
        /**
         * Patrol entries use the same queue; targetId defaults to 0 when there is no separate
         * target.
         */
        const val KIND_PATROL_SCAN = "patrol_scan"
        const val KIND_PATROL_PAUSE = "patrol_pause"
        const val KIND_PATROL_RESUME = "patrol_resume"
        const val KIND_PATROL_COMPLETE = "patrol_complete"
        const val KIND_PATROL_ABORT = "patrol_abort"
        const val KIND_SITE_EVENT = "site_event"
        // Schicht
        const val KIND_PSA = "psa_check"
        const val KIND_SHIFT_END = "shift_end"
        // Fahrzeug
        const val KIND_VEHICLE_HANDOVER = "vehicle_handover"
        const val KIND_VEHICLE_REFUSED = "vehicle_refused"
    }
}

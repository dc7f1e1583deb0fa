package de.allaro.wachdienst.data.model

// Ein der Schicht zugeordnetes Objekt samt Erledigt-Status.
data class ShiftObjektDto(
    val id: Int,
    val name: String,
    val site: String?,
    val checkpointsCount: Int,
    val done: Boolean,
    val runsDone: Int = 0,
    val runsRequired: Int = 1,
    val visitDone: Boolean = false,
    // paused: unterbrochen, aber nicht beendet.
    val running: Boolean = false,
    val paused: Boolean = false,
    val runningBy: String? = null,
    // Beginn des aktuellen Rundgangs
    val runningSince: String? = null,
    val openRunId: Int?,
    // availableNow = jetzt bearbeitbar; sonst ab startsAt.
    val availableNow: Boolean = true,
    val startsAt: String? = null,
    val startsInMinutes: Int? = null,
    val windowLabel: String? = null,
    // Bis wann der Rundgang offen ist
    val windowUntil: String? = null,
) {
    // Wann das Objekt bearbeitbar ist / bis wann — UI-fertig, oder null.
    fun fensterText(): String? =
        listOfNotNull(
            windowLabel?.takeIf { it.isNotBlank() },
            if (availableNow) windowUntil?.let { "bis $it Uhr" }
            else startsAt?.let { "ab $it Uhr" },
        ).takeIf { it.isNotEmpty() }?.joinToString(" · ")
}

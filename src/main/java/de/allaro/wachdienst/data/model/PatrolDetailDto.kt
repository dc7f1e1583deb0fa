package de.allaro.wachdienst.data.model

/**
 * Detail einer Kontrolle inkl. Liste aller Checkpoints.
 */
data class PatrolDetailDto(
    val id: Int,
    val name: String,
    val description: String?,
    val siteId: Int?,
    val isAlarmObject: Boolean,
    val keyNumber: String?,
    val customerName: String?,
    val customerAddress: String?,
    val advancedOrder: Boolean,
    val checkpoints: List<CheckpointDto>,
    val openRunId: Int?,
    val scannedCheckpointIds: List<Int> = emptyList(),
    val checkpointScans: List<CheckpointScanZeitDto> = emptyList(),
    // Objekt-Info
    val siteAddress: String? = null,
    val objectNumber: String? = null,
    val emaCode: String? = null,
    val nslName: String? = null,
    val nslPhone: String? = null,
    val contactPersons: List<ContactPersonDto> = emptyList(),
    val documents: List<PatrolDocumentDto> = emptyList(),
    // Einsatzinfos fuer Baustellen
    val baustelleVon: String? = null,
    val baustelleBis: String? = null,
    val projektNr: String? = null,
    val plaene: List<SitePlanDto> = emptyList(),
    val keyCount: Int = 0,
    val maxDurationMinutes: Int? = null,
    val minDurationMinutes: Int? = null,
    val runStartedAt: String? = null,
    val blockCompletionBeforeMin: Boolean = false,
    val runsDone: Int = 0,
    val runsRequired: Int = 1,
    val visitDone: Boolean = false,
    val runPaused: Boolean = false,
    val runPausedSeconds: Int = 0,
    val runPausedAt: String? = null
)

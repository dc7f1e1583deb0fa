package de.allaro.wachdienst.ui.revier

import android.content.Context
import android.location.Location
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import de.allaro.wachdienst.data.api.Geraetekennung
import de.allaro.wachdienst.data.local.LocalStore
import de.allaro.wachdienst.data.model.CheckpointDto
import de.allaro.wachdienst.data.model.PatrolDetailDto
import de.allaro.wachdienst.data.playScanBeep
import de.allaro.wachdienst.data.sync.SyncEngine
import java.time.OffsetDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Erfasst einen Kontrollpunkt: als Aktion `patrol_scan` einreihen (mit Notfallgrund, wenn
 * [notfallGrund] gesetzt ist), piepen, den Punkt markieren und einen Sync versuchen. Lehnt der
 * Server den Scan ab, wird der Grund gezeigt und die Markierung zurückgenommen. Ein Punkt mit
 * `auto_logout` meldet danach ab; sind alle Pflichtpunkte erfasst, wird die Runde abgeschlossen,
 * sobald das Zeitfenster es erlaubt (bis dahin steht die Restzeit in [abschlussRest]).
 */
@Suppress("LongParameterList")
internal fun submitScan(
    fensterErfuellt: Boolean,
    scannedIds: Set<Int>,
    pausiert: Boolean,
    detail: PatrolDetailDto,
    sortedCheckpoints: List<CheckpointDto>,
    localStore: LocalStore,
    gson: Gson,
    einteilungId: Int?,
    patrolId: Int,
    context: Context,
    onScannedChange: (Set<Int>) -> Unit,
    scope: CoroutineScope,
    onAbmelden: () -> Unit,
    errorMessage: MutableState<String?>,
    processingCheckpointId: MutableState<Int?>,
    letzterScanMs: MutableState<Long>,
    sitzungsScanZeiten: MutableState<Map<Int, String>>,
    syncEngine: SyncEngine,
    onCompleted: () -> Unit,
    completed: MutableState<Boolean>,
    pausenSekunden: Int,
    eigenePausenSekunden: Int,
    pauseSeit: Long,
    runId: Int?,
    abschlussRest: MutableIntState,
    punkt: CheckpointDto,
    notfallGrund: String?,
    standort: Location?,
) {
    if (pausiert) {
        errorMessage.value = "Der Rundgang ist pausiert - bitte erst fortsetzen."
        return
    }
    // Solange der Scan dieses Punktes unterwegs ist, zählt kein zweiter.
    if (processingCheckpointId.value == punkt.id) return
    // Cleared only inside the launched coroutine, after the sync attempt. runCatching swallows
    // sync failures, so a failed sync still frees the checkpoint.
    processingCheckpointId.value = punkt.id
    errorMessage.value = null
    val jetzt = OffsetDateTime.now()
    val nowMs = jetzt.toInstant().toEpochMilli()
    val payload = buildMap<String, Any> {
        put("checkpoint_id", punkt.id)
        put("scanned_at", jetzt.toString())
        (detail.runStartedAt ?: localStore.get("patrol:$patrolId:offlineStart"))?.let { put("started_at", it) }
        einteilungId?.let { put("shift_assignment_id", it) }
        runId?.let { put("run_id", it) }
        // Verweildauer: Zeit seit dem letzten Scan dieser Sitzung.
        letzterScanMs.value.takeIf { it > 0 }?.let { put("dwell_seconds", ((nowMs - it) / 1000).toInt()) }
        standort?.let { put("latitude", it.latitude); put("longitude", it.longitude) }
        put("device", Geraetekennung(context).name)
        notfallGrund?.let { put("emergency", true); put("emergency_reason", it) }
    }
    localStore.enqueue("patrol_scan", 0, gson.toJson(payload), targetId = patrolId)
    playScanBeep(context)
    // Updated only after the payload is built, so dwell_seconds measures from the previous scan
    // and not from this one.
    letzterScanMs.value = nowMs
    sitzungsScanZeiten.value = sitzungsScanZeiten.value + (punkt.id to jetzt.toString())
    val erfasst = scannedIds + punkt.id
    onScannedChange(erfasst)
    scope.launch {
        runCatching { syncEngine.sync() }
        processingCheckpointId.value = null
        // Vom Server abgelehnt (Reihenfolge, Mindestaufenthalt, ...): Grund zeigen, Punkt wieder offen.
        val abgelehnt = localStore.rejected(1).firstOrNull {
            // createdAt >= nowMs matches only rejections of entries queued at or after this scan,
            // so an older rejection for the same patrol is not shown again.
            it.kind == "patrol_scan" && it.targetId == patrolId && it.createdAt >= nowMs
        }
        if (abgelehnt != null) {
            errorMessage.value = abgelehnt.reason
            sitzungsScanZeiten.value = sitzungsScanZeiten.value - punkt.id
            onScannedChange(erfasst - punkt.id)
            return@launch
        }
        if (punkt.autoLogout) {
            onAbmelden()
            return@launch
        }
        // Only mandatory checkpoints count toward completion, so optional ones may stay open.
        // completed stops a later scan from finishing the round a second time.
        if (completed.value || !sortedCheckpoints.filter { it.mandatory }.all { it.id in erfasst }) return@launch
        if (fensterErfuellt) {
            rundeAbschliessen(localStore, gson, patrolId, runId, syncEngine, completed, onCompleted)
        } else {
            // Restzeit bis zur Mindestdauer, ohne die Pausen.
            val start = detail.runStartedAt ?: localStore.get("patrol:$patrolId:offlineStart")
            val gelaufen = start?.let { (nowMs - OffsetDateTime.parse(it).toInstant().toEpochMilli()) / 1000 } ?: 0L
            // A pause still in progress (pauseSeit > 0) counts up to now.
            val pause = pausenSekunden + eigenePausenSekunden + if (pauseSeit > 0) ((nowMs - pauseSeit) / 1000).toInt() else 0
            // Example: 30 minutes gives 1800 s. With 1500 s since start and 300 s of pauses, 1200
            // s count as walked, leaving 600. A missing start counts as 0 s, and a negative result
            // becomes 0.
            abschlussRest.intValue = ((detail.minDurationMinutes ?: 0) * 60 - (gelaufen - pause)).toInt().coerceAtLeast(0)
        }
    }
}

/** Abschluss der Runde: als Aktion `patrol_complete` einreihen, einen Sync versuchen und zurück. */
internal suspend fun rundeAbschliessen(
    localStore: LocalStore,
    gson: Gson,
    patrolId: Int,
    runId: Int?,
    syncEngine: SyncEngine,
    completed: MutableState<Boolean>,
    onCompleted: () -> Unit,
) {
    if (completed.value) return
    // Set before queueing, so a second call returns early instead of queueing another
    // patrol_complete.
    completed.value = true
    val payload = buildMap<String, Any> {
        put("ended_at", OffsetDateTime.now().toString())
        runId?.let { put("run_id", it) }
    }
    localStore.enqueue("patrol_complete", 0, gson.toJson(payload), targetId = patrolId)
    runCatching { syncEngine.sync() }
    // runCatching swallows sync failures, so onCompleted runs whether or not the sync worked.
    onCompleted()
}

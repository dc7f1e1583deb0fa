package de.allaro.wachdienst.ui.revier

import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import de.allaro.wachdienst.data.local.LocalStore
import de.allaro.wachdienst.data.sync.SyncEngine
import java.time.OffsetDateTime

/**
 * Schaltet die Pause um:
 *  - von LÄUFT auf PAUSE (wechsel=true): als Aktion `patrol_pause` einreihen mit
 *    `paused_at`; der Pausenbeginn wird markiert.
 *  - von PAUSE auf LÄUFT (wechsel=false): `patrol_resume` mit `resumed_at`; die seit der
 *    Markierung vergangene Zeit wird in `eigenePauseSek` verbucht.
 * Anschließend wird ein Sync versucht, Fehler dabei werden ignoriert.
 */
internal suspend fun patrolPauseToggle(
    store: LocalStore,
    gson: Gson,
    patrolId: Int,
    engine: SyncEngine,
    runId: MutableState<Int?>,
    pauseSeitMs: MutableState<Long>,
    pausiertState: MutableState<Boolean>,
    eigenePauseSek: MutableState<Int>,
    wechsel: Boolean,
    jetzt: String,
    augenblick: OffsetDateTime,
) {
    // The wechsel flag alone picks the action, so a repeated call with the same value enqueues a
    // second pause or resume.
    val typ = if (wechsel) "patrol_pause" else "patrol_resume"
    val payload = buildMap<String, Any> {
        put(if (wechsel) "paused_at" else "resumed_at", jetzt)
        // run_id is sent only once a run exists; before that the action carries only the
        // timestamp.
        runId.value?.let { put("run_id", it) }
    }
    store.enqueue(typ, 0, gson.toJson(payload), targetId = patrolId)
    val nowMs = augenblick.toInstant().toEpochMilli()
    if (wechsel) {
        pauseSeitMs.value = nowMs
    } else if (pauseSeitMs.value > 0) {
        eigenePauseSek.value =
            eigenePauseSek.value + ((nowMs - pauseSeitMs.value) / 1000).toInt()
        pauseSeitMs.value = 0L
    }
    pausiertState.value = wechsel
    // Sync failures are swallowed; the action stays enqueued locally.
    runCatching { engine.sync() }
}

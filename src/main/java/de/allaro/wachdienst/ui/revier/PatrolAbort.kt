/*
 * Queues a patrol_abort action, clears the local patrol state, tries a sync and then calls
 * onAbort, in that order.
 */
package de.allaro.wachdienst.ui.revier

import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import de.allaro.wachdienst.data.local.LocalStore
import de.allaro.wachdienst.data.store.TokenStore
import de.allaro.wachdienst.data.sync.SyncEngine
import java.time.OffsetDateTime

/**
 * Abbruch des Rundgangs: als Aktion `patrol_abort` einreihen, den lokalen Lauf
 * verwerfen, einen Sync versuchen und zurück.
 */
internal suspend fun patrolAbort(
    store: LocalStore,
    gson: Gson,
    patrolId: Int,
    engine: SyncEngine,
    tokenStore: TokenStore,
    runId: MutableState<Int?>,
    onAbort: () -> Unit,
) {
    val jetzt = OffsetDateTime.now().toString()
    val payload = buildMap<String, Any> {
        put("ended_at", jetzt)
        put("reason", "Vom Mitarbeiter abgebrochen")
        // run_id is left out when no run is known, so the payload still builds.
        runId.value?.let { put("run_id", it) }
    }
    // Queued first, so the sync below can send it.
    store.enqueue("patrol_abort", 0, gson.toJson(payload), targetId = patrolId)
    tokenStore.activePatrolId = null
    store.remove("patrol:$patrolId:offlineStart")
    // Sync failures are swallowed, so onAbort runs either way.
    runCatching { engine.sync() }
    onAbort()
}

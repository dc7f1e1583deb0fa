package de.allaro.wachdienst.data.sync

import com.google.gson.Gson
import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.local.LocalStore
import de.allaro.wachdienst.data.store.TokenStore
import java.time.OffsetDateTime

/**
 * Die Abmelde-Folge über die Offline-Warteschlange hinweg.
 *
 * Reihenfolge:
 *
 *  1. Offene Einträge bekommen den aktuellen Nutzer als Besitzer
 *     (besitzerNachtragen).
 *  2. Ist eine Schicht aktiv, werden Dienst und Schicht mit derselben Endzeit
 *     beendet. Schlägt das Beenden der Schicht fehl, kommt es mit dieser
 *     Endzeit als "shift_end" in die Warteschlange.
 *  3. Ein Sync-Versuch.
 *  4. Bleibt danach noch etwas für den Nutzer offen, werden Token und Name für
 *     die spätere Übertragung aufbewahrt und das eigene Token gelöscht – ohne
 *     Logout gegen den Server.
 *  5. Sonst Logout gegen den Server, danach wird das Token gelöscht.
 */
object Abmeldung {

    suspend fun durchfuehren(
        apiService: ApiService,
        syncEngine: SyncEngine,
        localStore: LocalStore,
        tokenStore: TokenStore
    ) {
        // Both values are read before any step runs, because step 4 and step 5 clear the token
        // store and the later checks must still see the signed-in user.
        val userId = tokenStore.userId
        val token = tokenStore.token

        // 1. Offene Einträge dem angemeldeten Nutzer zuordnen.
        userId?.let { localStore.besitzerNachtragen(it) }

        // 2. Dienst und Schicht mit derselben Endzeit beenden; Fehler beim
        //    Netz werden abgefangen.
        tokenStore.activeShiftAssignmentId?.let { schichtBeenden(apiService, localStore, it) }

        // 3. Ein Sync-Versuch.
        runCatching { syncEngine.sync() }

        // 4. Nur wenn wirklich etwas übrig ist.
        val uebrig = userId?.let { localStore.pendingCountFor(it) } ?: 0
        // With no user id, uebrig falls back to 0, so the server logout path runs.
        if (userId != null && token != null && uebrig > 0) {
            tokenStore.uebertragungsTokenAufbewahren(
                userId = userId,
                token = token,
                name = tokenStore.userName.orEmpty()
            )
            // Den Namen zu den offenen Daten des Nutzers merken.
            localStore.put(
                "outbox:name_" + userId,
                tokenStore.userName.orEmpty()
            )
            // Only the current token is cleared here. The copy kept for transfer stays, and no
            // logout is sent, so that copy remains usable for the later sync.
            tokenStore.clear()
            return
        }

        // 5. Sonst ordentlich abmelden.
        runCatching { apiService.logout() }
        // The token is cleared even when logout throws, so signing out never depends on the
        // network.
        tokenStore.clear()
    }

    /**
     * Beendet Dienst und Schicht mit derselben Endzeit; Fehler beim Netz werden abgefangen.
     * Liefert false, wenn das Schichtende in die Warteschlange kam.
     */
    suspend fun schichtBeenden(apiService: ApiService, localStore: LocalStore, assignmentId: Int): Boolean {
        val endete = OffsetDateTime.now().toString()
        // The clock-out result is ignored. Only the shift end decides whether anything is
        // queued.
        runCatching { apiService.clockOutMitZeit(mapOf("ended_at" to endete)) }
        // A thrown exception and a non-successful response both count as failure, so either
        // one queues the shift end.
        val schloss = runCatching {
            apiService.schichtBeendenMitZeit(assignmentId, mapOf("ended_at" to endete))
        }.getOrNull()?.isSuccessful == true
        if (!schloss) {
            // Nicht geschafft: das Schichtende mit der ursprünglichen Endzeit
            // in die Warteschlange legen.
            localStore.enqueue(
                kind = "shift_end",
                interventionId = 0,
                payload = Gson().toJson(mapOf("ended_at" to endete)),
                targetId = assignmentId
            )
        }
        return schloss
    }
}

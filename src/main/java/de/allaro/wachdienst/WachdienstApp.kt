/*
 * Creates the app's shared services once per process and keeps pending changes syncing. onCreate
 * wires the token store and device identifier into the API client, sets up local storage and the
 * sync engine, then starts sync at launch, when the network returns, on a timer while changes are
 * pending, and through a scheduled system job.
 */
package de.allaro.wachdienst

import android.app.Application
import android.content.Context
import de.allaro.wachdienst.data.api.ApiClient
import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.api.Geraetekennung
import de.allaro.wachdienst.data.local.LocalStore
import de.allaro.wachdienst.data.store.TokenStore
import de.allaro.wachdienst.data.sync.NetworkMonitor
import de.allaro.wachdienst.data.sync.SyncEngine
import de.allaro.wachdienst.data.sync.SyncJobService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WachdienstApp : Application() {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Other components read these after onCreate; reading one earlier throws, since they are
     * lateinit.
     */
    lateinit var tokenStore: TokenStore
        private set
    lateinit var apiService: ApiService
        private set
    lateinit var geraetekennung: Geraetekennung
        private set
    lateinit var localStore: LocalStore
        private set
    lateinit var syncEngine: SyncEngine
        private set
    private lateinit var networkMonitor: NetworkMonitor

    override fun onCreate() {
        super.onCreate()
        tokenStore = TokenStore(this)
        geraetekennung = Geraetekennung(this)
        // The token store and device identifier must exist before this call.
        apiService = ApiClient.create(tokenStore, geraetekennung)
        localStore = LocalStore(this)
        // Der aktuell angemeldete Benutzer gilt als Besitzer lokaler Einträge.
        localStore.besitzerLieferant = { tokenStore.userId }
        // The trailing lambda lets SyncEngine build more clients from the same stores plus a value
        // it passes in.
        syncEngine = SyncEngine(apiService, localStore, tokenStore) {
            ApiClient.create(tokenStore, geraetekennung, it)
        }

        // Beim Abweisen des Tokens den Namen des bisherigen Benutzers zur
        // Outbox merken.
        tokenStore.beimAbweisen = {
            val userId = tokenStore.userId
            if (userId != null) {
                // Keyed by user id; a missing user name is stored as an empty string.
                localStore.put("outbox:name_$userId", tokenStore.userName ?: "")
            }
        }

        // Beim App-Start eine Synchronisation starten
        scope.launch {
            localStore.refreshPendingCount()
            // runCatching swallows sync errors so a failure doesn't end this coroutine.
            runCatching { syncEngine.sync() }
        }

        // Erneuter Synchronisationslauf bei Wiederherstellung der
        // Netzverbindung.
        networkMonitor = NetworkMonitor(this) {
            scope.launch { runCatching { syncEngine.sync() } }
        }
        networkMonitor.start()

        // Periodisch prüfen, ob noch Änderungen ausstehen, und diese
        // synchronisieren.
        scope.launch {
            // The scope is never cancelled here, so this loop runs as long as the process lives.
            while (true) {
                delay(SYNC_RETRY_INTERVAL_MS)
                // Sync runs only when the count is above zero; the first check is 20 seconds after
                // start.
                if (localStore.pendingCount.value > 0) {
                    runCatching { syncEngine.sync() }
                }
            }
        }

        // Systemgestützte Synchronisation einplanen.
        SyncJobService.schedule(this)
    }

    companion object {
        /** Prüfintervall für ausstehende Änderungen. */
        private const val SYNC_RETRY_INTERVAL_MS = 20_000L
    }
}

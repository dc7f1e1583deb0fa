package de.allaro.wachdienst.ui.home

import androidx.compose.runtime.MutableState
import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.local.LocalStore
import de.allaro.wachdienst.data.model.ArbeitszeitHinweisDto
import de.allaro.wachdienst.data.store.TokenStore
import de.allaro.wachdienst.data.sync.SyncEngine

/** Bestätigt den Hinweis am Server und schaltet den nächsten (oder zeigt alles erledigt). */
internal suspend fun dismissArbeitszeitHinweis(
  apiService: ApiService,
  syncEngine: SyncEngine,
  localStore: LocalStore,
  tokenStore: TokenStore,
  onLoggedOut: () -> Unit,
  hinweis: ArbeitszeitHinweisDto,
  zeitHinweise: MutableState<List<ArbeitszeitHinweisDto>>,
  hinweisAbmelden: MutableState<Boolean>,
  hinweisLaeuft: MutableState<Boolean>
) {
  // Fehler beim Bestätigen werden ignoriert.
  runCatching { apiService.arbeitszeitHinweisGelesen(hinweis.id) }
  // Nächster Hinweis dran – oder alles erledigt.
  zeitHinweise.value = zeitHinweise.value.drop(1)
  // Logout happens only once the last hint has been dismissed and a logout was requested; with
  // hints left, only the running flag is cleared.
  if (zeitHinweise.value.isEmpty() && hinweisAbmelden.value) {
    // Erst synchronisieren, dann abmelden.
    runCatching { syncEngine.sync() }
    // Sync errors are swallowed above, so a failed sync never blocks the logout.
    abmeldenAndLogout(apiService, syncEngine, localStore, tokenStore, onLoggedOut)
    // The running flag stays set until the logout call has returned.
    hinweisLaeuft.value = false
  } else {
    hinweisLaeuft.value = false
  }
}

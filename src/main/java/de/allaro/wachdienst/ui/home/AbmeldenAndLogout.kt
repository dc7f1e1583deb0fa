/*
 * Signs out through abmelden, then calls onLoggedOut once that suspend call has returned.
 */
package de.allaro.wachdienst.ui.home

import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.local.LocalStore
import de.allaro.wachdienst.data.store.TokenStore
import de.allaro.wachdienst.data.sync.SyncEngine

/** Meldet ab und ruft danach onLoggedOut auf. */
internal suspend fun abmeldenAndLogout(
  apiService: ApiService,
  syncEngine: SyncEngine,
  localStore: LocalStore,
  tokenStore: TokenStore,
  onLoggedOut: () -> Unit
) {
  // If abmelden throws, the exception propagates and onLoggedOut is skipped.
  abmelden(apiService, syncEngine, localStore, tokenStore)
  onLoggedOut()
}

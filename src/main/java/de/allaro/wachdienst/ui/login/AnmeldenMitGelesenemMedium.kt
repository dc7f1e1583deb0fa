/*
 * Bridges a login with a read medium identifier from Compose state holders to anmeldenMitMedium.
 * The raw string is passed on unchanged as medium, and the loading and error callbacks write
 * straight into the given MutableStates.
 */
package de.allaro.wachdienst.ui.login

import androidx.compose.runtime.MutableState
import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.api.Geraetekennung
import de.allaro.wachdienst.data.store.TokenStore
import de.allaro.wachdienst.data.sync.SyncEngine

/**
 * Startet die Anmeldung mit dem gelesenen Medium-Identifikator aus [raw].
 */
suspend fun anmeldenMitGelesenemMedium(
    raw: String,
    apiService: ApiService,
    geraet: Geraetekennung,
    tokenStore: TokenStore,
    syncEngine: SyncEngine,
    onLoggedIn: () -> Unit,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String>,
) {
    // setError receives a nullable String, and orEmpty turns null into an empty string so
    // errorState never holds null.
    anmeldenMitMedium(
        apiService = apiService,
        geraetekennung = geraet,
        tokenStore = tokenStore,
        syncEngine = syncEngine,
        onLoggedIn = onLoggedIn,
        setLoading = { loadingState.value = it },
        setError = { errorState.value = it.orEmpty() },
        medium = raw,
    )
}

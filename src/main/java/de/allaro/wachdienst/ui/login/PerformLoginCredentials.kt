/*
 * Unpacks an (email, password) pair and runs performLogin with it, mapping the loading and error
 * callbacks onto the given MutableStates.
 */
package de.allaro.wachdienst.ui.login

import androidx.compose.runtime.MutableState
import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.api.Geraetekennung
import de.allaro.wachdienst.data.store.TokenStore
import de.allaro.wachdienst.data.sync.SyncEngine

/**
 * Löst ein `(email, passwort)`-Paar auf und führt damit den Login aus.
 */
suspend fun performLoginCredentials(
    credentials: Pair<String, String>,
    apiService: ApiService,
    geraet: Geraetekennung,
    tokenStore: TokenStore,
    syncEngine: SyncEngine,
    onLoggedIn: () -> Unit,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String>,
) {
    // first is taken as the email and second as the password, so a pair built in the other order
    // would send each value to the wrong parameter.
    val (emailValue, pwValue) = credentials
    // A null error passed to setError is stored as an empty string, so errorState never holds
    // null.
    performLogin(
        apiService = apiService,
        geraetekennung = geraet,
        tokenStore = tokenStore,
        syncEngine = syncEngine,
        onLoggedIn = onLoggedIn,
        setLoading = { loadingState.value = it },
        setError = { errorState.value = it.orEmpty() },
        email = emailValue,
        password = pwValue,
    )
}

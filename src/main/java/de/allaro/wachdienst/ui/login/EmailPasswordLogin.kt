/*
 * Reads the current email and password from Compose states and passes them to performLogin. Its
 * loading and error callbacks are mapped onto the given MutableStates.
 */
package de.allaro.wachdienst.ui.login

import androidx.compose.runtime.MutableState
import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.api.Geraetekennung
import de.allaro.wachdienst.data.store.TokenStore
import de.allaro.wachdienst.data.sync.SyncEngine

/**
 * Liest email/passwort aus den Zuständen und führt damit den Login aus.
 */
suspend fun emailPasswordLogin(
    email: MutableState<String>,
    password: MutableState<String>,
    apiService: ApiService,
    geraet: Geraetekennung,
    tokenStore: TokenStore,
    syncEngine: SyncEngine,
    onLoggedIn: () -> Unit,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String>,
) {
    // Both values are read once before the suspending call, so edits to the fields while the login
    // runs do not change the credentials sent.
    val emailValue = email.value
    val pwValue = password.value
    // A null error passed to setError is stored as an empty string.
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

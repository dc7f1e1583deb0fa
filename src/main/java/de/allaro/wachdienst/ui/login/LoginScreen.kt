/*
 * Builds the login screen, which offers two ways to sign in: a username/password form and an NFC
 * scan. Both paths end in one of two suspend functions that post to the server, store the returned
 * token and user data in the TokenStore, tell the optional SyncEngine about the new login and then
 * call onLoggedIn. LoginScreen owns the Compose state for the spinner and the error text and hands
 * it to those functions as setter lambdas. That way the request code can switch both without
 * depending on Compose. Scanned text arrives through NfcTagBus and is consumed before any request
 * starts. Server error bodies are reduced to their message field by serverMeldung.
 */
package de.allaro.wachdienst.ui.login

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.allaro.wachdienst.R
import de.allaro.wachdienst.data.NfcTagBus
import de.allaro.wachdienst.data.playScanBeep
import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.api.Geraetekennung
import de.allaro.wachdienst.data.local.LocalStore
import de.allaro.wachdienst.data.model.AppAccess
import de.allaro.wachdienst.data.model.AusweisLoginRequest
import de.allaro.wachdienst.data.model.LoginRequest
import de.allaro.wachdienst.data.store.TokenStore
import de.allaro.wachdienst.data.sync.SyncEngine
import de.allaro.wachdienst.ui.home.offenBeschreiben
import de.allaro.wachdienst.ui.theme.accentOrange
import de.allaro.wachdienst.ui.theme.loginAccent
import de.allaro.wachdienst.ui.theme.textMain
import de.allaro.wachdienst.ui.theme.textMuted
import de.allaro.wachdienst.ui.theme.wachdienstUnderlineFieldColors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.Response

/**
 * Anmeldeseite: oben das Logo, darunter das Formular mit Benutzername und Passwort
 * sowie der NFC-Dienstausweis-Block; unten rechts die Versionsanzeige.
 *
 * Fehlertexte erscheinen unter dem Formular; Meldungen des Servers haben Vorrang.
 */
@Composable
fun LoginScreen(
    apiService: ApiService,
    tokenStore: TokenStore,
    onLoggedIn: () -> Unit,
    localStore: LocalStore? = null,
    syncEngine: SyncEngine? = null,
) {
    // Holds the username field; an NFC scan with JSON credentials also overwrites it, so the form
    // shows what was submitted.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // The visibility flag is kept as a MutableState object because PasswortSichtbarIcon receives
    // the state itself; the delegated var below reads and writes this same state.
    val passwortSichtbarZustand = remember { mutableStateOf(false) }
    var passwortSichtbar by passwortSichtbarZustand
    // While true, the login button is disabled and new NFC scans are dropped; it is changed only
    // through the setLoading lambdas passed to the two login functions.
    var loading by remember { mutableStateOf(false) }
    // Null means no message is shown; typing in either field resets it to null.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // The scope belongs to the composition, so leaving the screen cancels a running request; the
    // login functions rethrow that CancellationException instead of reporting it.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Geräteangaben für die Anmeldung.
    val geraetekennung = remember(context) { Geraetekennung(context) }
    // Versionsname des Installats aus dem Paket-Manifest; bei Fehlern leer.
    val version = remember(context) {
        // A lookup failure or a null versionName both end in an empty string, so the label then
        // reads just "Version: ".
        runCatching {
            val pm = context.packageManager
            // From API 33 (TIRAMISU) the int-flags overload of getPackageInfo is deprecated in
            // favour of PackageInfoFlags; both branches request no extra flags.
            val info: PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0L))
            } else {
                pm.getPackageInfo(context.packageName, 0)
            }
            info.versionName
        }.getOrNull() ?: ""
    }

    // Hinweis auf noch nicht übertragene Daten: zeigt, was noch offen ist und
    // gegebenenfalls, auf wessen Anmeldung die Übertragung wartet.
    val pendingCountDb = localStore?.pendingCount?.collectAsState()?.value
    // Without a LocalStore the count is 0, so the pending-data hint further down is never shown.
    val pendingCount = pendingCountDb ?: 0
    // Zusammensetzung der noch nicht übertragenen Daten für den Hinweistext; ein
    // Lesefehler ergibt eine leere Aufstellung, der Zähler bleibt.
    val pendingByKind = remember(pendingCount) {
        // Keyed on pendingCount, so the breakdown is read again only when the count changes (for
        // example from 3 to 2), not on every recomposition.
        runCatching { localStore?.pendingByKind() }.getOrNull().orEmpty()
    }
    // Null selects the "Übertragung läuft" wording; a non-null value is shown as the user whose
    // login the transfer waits for.
    val warteAuf = syncEngine?.wartendAuf?.collectAsState()?.value

    // NFC: jeder Scan ist – unabhängig vom eingetragenen Benutzernamen – ein Login.
    // Vorhanden und eingeschaltet?
    val nfcAn = remember(context) { NfcAdapter.getDefaultAdapter(context)?.isEnabled == true }
    // Holds the text of the latest NDEF scan, or null once it has been consumed.
    val nfcText by NfcTagBus.lastNdefText.collectAsState()
    // The effect restarts whenever the text value changes. Both bus entries are consumed before
    // the loading check, so a scan made during a running request is discarded rather than kept for
    // later.
    LaunchedEffect(nfcText) {
        // Null is the consumed state and starts nothing.
        val raw = nfcText ?: return@LaunchedEffect
        NfcTagBus.consumeNdefText()
        // Das zugehörige Tag-Ereignis ebenfalls verbrauchen.
        NfcTagBus.consume()
        // The scan is already consumed at this point, so it is not retried after the current
        // request ends.
        if (loading) return@LaunchedEffect
        // The beep plays only for scans that actually start a login.
        playScanBeep(context)
        // NDEF mit JSON (Benutzername/Passwort): klassischer Anmeldedaten-Login;
        // sonst gilt der Text als Ausweis.
        val cred = runCatching {
            // Text that is not a JSON object makes JSONObject throw; runCatching turns that into
            // null, so a plain badge ID goes to the badge login.
            val json = JSONObject(raw)
            // "username" wins when it is non-blank, otherwise "email" is used. optString yields ""
            // for a missing key, so {"email":"a","passwort":"b"} gives the pair ("a","b").
            val benutzer = json.optString("username").takeIf { it.isNotBlank() }
                ?: json.optString("email")
            val pw = json.optString("password").ifBlank { json.optString("passwort") }
            // Both parts must be non-blank. For {"username":"a"} without a password the result is
            // null, and the whole raw JSON text is then sent as a badge ID.
            if (benutzer.isNotBlank() && pw.isNotBlank()) benutzer to pw else null
        }.getOrNull()
        if (cred != null) {
            // The scanned credentials are written into the fields before the request, so after a
            // failed attempt the user can correct them and retry with the button.
            email = cred.first
            password = cred.second
            scope.launch {
                performLogin(
                    apiService, geraetekennung, tokenStore, syncEngine, onLoggedIn,
                    { loading = it }, { errorMessage = it }, cred.first, cred.second,
                )
            }
        } else {
            scope.launch {
                anmeldenMitMedium(
                    apiService, geraetekennung, tokenStore, syncEngine, onLoggedIn,
                    { loading = it }, { errorMessage = it }, raw,
                )
            }
        }
    }

    // The Box lets the version label be pinned bottom-right on top of the scrolling column.
    Box(modifier = Modifier.fillMaxSize()) {
    // Inhalt scrollt als Ganzes.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp)
            .padding(top = 40.dp, bottom = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Image(
            painter = painterResource(id = R.drawable.wks_logo),
            contentDescription = "WKSGuard",
            modifier = Modifier
                .fillMaxWidth()
                .height(96.dp),
            contentScale = ContentScale.Fit,
        )

        // Editing clears the error, so an old message does not stay next to corrected input.
        TextField(
            value = email,
            onValueChange = {
                email = it
                errorMessage = null
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 40.dp),
            placeholder = { Text("Benutzername") },
            leadingIcon = { Icon(Icons.Filled.Person, contentDescription = null) },
            singleLine = true,
            colors = wachdienstUnderlineFieldColors(),
        )

        TextField(
            value = password,
            onValueChange = {
                password = it
                errorMessage = null
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
            placeholder = { Text("Passwort") },
            leadingIcon = { Icon(Icons.Filled.Lock, contentDescription = null) },
            trailingIcon = {
                IconButton(onClick = { passwortSichtbar = !passwortSichtbar }) {
                    // Receives the shared state object, so the icon follows every toggle made by
                    // the button's onClick.
                    PasswortSichtbarIcon(passwortSichtbarZustand)
                }
            },
            visualTransformation = if (passwortSichtbar) {
                // When visible, the raw text is shown; otherwise PasswordVisualTransformation
                // masks every character.
                VisualTransformation.None
            } else {
                PasswordVisualTransformation()
            },
            singleLine = true,
            colors = wachdienstUnderlineFieldColors(),
        )

        // The same slot shows local validation, server messages and connection failures; only the
        // latest one set is displayed.
        errorMessage?.let { message ->
            Text(
                text = message,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // A count of 0 hides the hint entirely, even when warteAuf is set.
        if (pendingCount > 0) {
            val wartetText = warteAuf?.let {
                "Noch nicht übertragen: ${offenBeschreiben(pendingByKind, pendingCount)} – wartet auf die Anmeldung von $it."
            } ?: "Übertragung läuft: ${offenBeschreiben(pendingByKind, pendingCount)} noch offen."
            Text(
                text = wartetText,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                // Hinweis, kein Fehler: Akzentfarbe statt Rot.
                color = accentOrange,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Button(
            onClick = {
                if (email.isNotBlank() && password.isNotBlank()) {
                    scope.launch {
                        performLogin(
                            apiService, geraetekennung, tokenStore, syncEngine, onLoggedIn,
                            { loading = it }, { errorMessage = it }, email, password,
                        )
                    }
                } else {
                    errorMessage = "Bitte Benutzername und Passwort eingeben."
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 28.dp)
                .height(52.dp),
            enabled = !loading,
            shape = RoundedCornerShape(6.dp),
            // Anmelde-Button im Login-Akzent.
            colors = ButtonDefaults.buttonColors(
                containerColor = loginAccent,
                contentColor = MaterialTheme.colorScheme.onPrimary,
            ),
        ) {
            // While a request runs, the label is replaced by a small spinner in the content
            // colour, and the button itself is disabled.
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp,
                )
            } else {
                Text("Anmelden", style = MaterialTheme.typography.titleSmall)
            }
        }

        // Trennlinie mit ODER in der Mitte.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 32.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Giving both dividers weight 1f splits the width left over after "ODER" equally
            // between the two sides.
            HorizontalDivider(
                modifier = Modifier.weight(1f),
                color = textMuted.copy(alpha = 0.5f),
            )
            Text(
                text = "ODER",
                modifier = Modifier.padding(horizontal = 16.dp),
                color = textMain,
                style = MaterialTheme.typography.bodyMedium,
            )
            HorizontalDivider(
                modifier = Modifier.weight(1f),
                color = textMuted.copy(alpha = 0.5f),
            )
        }

        Text(
            text = "Scannen Sie Ihren Dienstausweis",
            modifier = Modifier
                .padding(top = 24.dp),
            style = MaterialTheme.typography.bodyLarge,
            color = textMain,
            textAlign = TextAlign.Center,
        )

        Image(
            painter = painterResource(id = R.drawable.nfc_scan),
            contentDescription = "Dienstausweis scannen",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp)
                .height(88.dp),
            contentScale = ContentScale.Fit,
            // Ohne aktives NFC wird das Bild abgeblendet.
            alpha = if (nfcAn) 1f else 0.35f,
        )

        // nfcAn is remembered per context, so this text reflects the adapter state from when the
        // screen was first composed.
        Text(
            text = if (nfcAn) {
                "Halten Sie Ihren Dienstausweis an die Rückseite des Geräts."
            } else {
                "NFC ist auf diesem Gerät nicht verfügbar oder ausgeschaltet."
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = if (nfcAn) textMuted else MaterialTheme.colorScheme.error,
            textAlign = TextAlign.Center,
        )
    }

    // Versionsanzeige unten rechts.
    Text(
        text = "Version: $version",
        modifier = Modifier
            .align(Alignment.BottomEnd)
            .padding(end = 20.dp, bottom = 14.dp),
        style = MaterialTheme.typography.labelSmall,
        color = textMuted,
    )
    }
}

/** Klassischer Benutzername/Passwort-Login (geteilt von Formular und NDEF-JSON). */
internal suspend fun performLogin(
    apiService: ApiService,
    geraetekennung: Geraetekennung,
    tokenStore: TokenStore,
    syncEngine: SyncEngine?,
    onLoggedIn: () -> Unit,
    setLoading: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    email: String,
    password: String,
) {
    // The old error is cleared at the start, so a previous message does not remain on screen
    // during the new attempt.
    setLoading(true); setError(null)
    try {
        // Only the username is trimmed; the password is sent exactly as entered.
        val response = apiService.login(
            LoginRequest(
                email = email.trim(),
                password = password,
                deviceName = geraetekennung.name,
                deviceId = geraetekennung.kennung,
            )
        )
        // Success requires both a 2xx status and a parsed body; a 2xx response without a body
        // takes the error branch.
        if (response.isSuccessful && response.body() != null) {
            val body = response.body()!!
            tokenStore.token = body.token
            tokenStore.userName = body.user.name
            tokenStore.userId = body.user.id
            tokenStore.isAdministrator = body.user.isAdministrator
            // A missing appAccess is replaced by a default AppAccess(), so the stored value is
            // never null.
            tokenStore.appAccess = body.user.appAccess ?: AppAccess()
            // Sync-Engine über die neue Anmeldung informieren; ein Fehler dabei
            // verhindert die Anmeldung nicht.
            syncEngine?.let { engine -> runCatching { engine.anmeldungErneuert(body.user.id) } }
            // onLoggedIn runs while loading is still true; the finally block resets it afterwards.
            onLoggedIn()
        } else {
            // serverMeldung returns null when the error body is missing, is not JSON or has a
            // blank message, and the generic text is used in that case.
            val msg = serverMeldung(response)
            setError(msg ?: "Anmeldung fehlgeschlagen. Bitte Zugangsdaten prüfen.")
        }
    } catch (e: CancellationException) {
        throw e   // Scope weg → nicht als Verbindungsfehler melden
    } catch (e: Exception) {
        // Any other exception, including an I/O or body-conversion failure thrown by the call, is
        // shown as a connection error.
        setError("Keine Verbindung zum Server.")
    } finally {
        // Runs on success, on failure and on cancellation, so the spinner never stays on after the
        // request ends.
        setLoading(false)
    }
}

/**
 * NFC-Ausweis-Login: schickt den gelesenen Ausweistext an den Server, der den
 * Nutzer ermittelt und dieselbe Antwort wie beim Passwort-Login liefert.
 * Kein Formular, kein Passwort.
 */
internal suspend fun anmeldenMitMedium(
    apiService: ApiService,
    geraetekennung: Geraetekennung,
    tokenStore: TokenStore,
    syncEngine: SyncEngine?,
    onLoggedIn: () -> Unit,
    setLoading: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    medium: String,
) {
    setLoading(true); setError(null)
    try {
        // Sends only the trimmed badge text and the device data, with no password; the server
        // resolves the user from the badge.
        val response = apiService.loginMitMedium(
            AusweisLoginRequest(
                kennung = medium.trim(),
                deviceName = geraetekennung.name,
                deviceId = geraetekennung.kennung,
            )
        )
        // Same success rule as performLogin, and the same TokenStore fields are written, so later
        // code sees no difference between the two login paths.
        if (response.isSuccessful && response.body() != null) {
            val body = response.body()!!
            tokenStore.token = body.token
            tokenStore.userName = body.user.name
            tokenStore.userId = body.user.id
            tokenStore.isAdministrator = body.user.isAdministrator
            tokenStore.appAccess = body.user.appAccess ?: AppAccess()
            // Sync-Engine über die neue Anmeldung informieren; ein Fehler dabei
            // verhindert die Anmeldung nicht.
            syncEngine?.let { engine -> runCatching { engine.anmeldungErneuert(body.user.id) } }
            onLoggedIn()
        } else {
            // Eine Meldung des Servers hat Vorrang vor dem allgemeinen Text.
            val msg = serverMeldung(response)
            // The fallback names the badge as invalid, unlike the credential message used in
            // performLogin.
            setError(msg ?: "Dieser Ausweis ist nicht gültig.")
        }
    } catch (e: CancellationException) {
        throw e   // Scope weg → nicht als Verbindungsfehler melden
    } catch (e: Exception) {
        // As in performLogin, only non-cancellation exceptions reach this point and are reported
        // as a missing connection.
        setError("Keine Verbindung zum Server.")
    } finally {
        setLoading(false)
    }
}

/** Das `message`-Feld einer Server-Fehlerantwort (für die Anzeige unter dem Formular). */
private fun serverMeldung(antwort: Response<*>): String? =
    runCatching { JSONObject(antwort.errorBody()?.string() ?: "").optString("message").ifBlank { null } }
        .getOrNull()

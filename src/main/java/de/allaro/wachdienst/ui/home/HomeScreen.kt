/*
 * Builds the home screen: a two-column grid with a greeting, an optional banner for queued or
 * recently rejected entries, and function tiles filtered by the user's server-granted access
 * rights. On first composition a single effect refreshes the profile and access rights, then
 * fetches working-time notices. The notices appear as dialogs one at a time. Logout first starts a
 * sync, then shows a confirmation dialog that stays locked until that sync returns. The update
 * offer is held back until the notices have been fetched and no other dialog is open.
 */
package de.allaro.wachdienst.ui.home

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.NotificationImportant
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.ViewWeek
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.allaro.wachdienst.BuildConfig
import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.local.LocalStore
import de.allaro.wachdienst.data.model.ArbeitszeitHinweisDto
import de.allaro.wachdienst.data.store.TokenStore
import de.allaro.wachdienst.data.sync.Abmeldung
import de.allaro.wachdienst.data.sync.SyncEngine
import de.allaro.wachdienst.ui.theme.AccentOrange
import de.allaro.wachdienst.ui.theme.BgCard
import de.allaro.wachdienst.ui.theme.DangerRed
import de.allaro.wachdienst.ui.theme.TextMain
import de.allaro.wachdienst.ui.theme.TextMuted
import de.allaro.wachdienst.ui.theme.WachdienstDialog
import de.allaro.wachdienst.ui.theme.WachdienstHinweisDialog
import de.allaro.wachdienst.ui.update.AktualisierungsAngebot
import kotlinx.coroutines.launch

/**
 * Home: Begrüßung mit Name, dann die Funktionskarten in zwei Spalten.
 * Bereiche ohne Berechtigung werden ausgeblendet. Ganz unten der Logout.
 */
@Composable
fun HomeScreen(
    apiService: ApiService,
    tokenStore: TokenStore,
    localStore: LocalStore,
    syncEngine: SyncEngine,
    onOpenIntervention: () -> Unit,
    onOpenRevier: () -> Unit,
    onOpenDienstplan: () -> Unit,
    onOpenSchichtplaner: () -> Unit,
    onOpenNachrichten: () -> Unit,
    onOpenTermine: () -> Unit,
    onOpenRadio: () -> Unit,
    onOpenAdmin: () -> Unit,
    onLoggedOut: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The State object itself is kept so it can be handed to the banner, which reads it on its
    // own; the delegate below is for reads inside this function.
    val pendingCountZustand = localStore.pendingCount.collectAsState()
    val pendingCount by pendingCountZustand
    val fremderBesitzerZustand = syncEngine.wartendAuf.collectAsState()
    val showQueue = remember { mutableStateOf(false) }
    // Anzahl der in den letzten 24 Stunden abgewiesenen Einträge; neu berechnet,
    // wenn sich die Warteschlange ändert.
    val abgelehntNeu = produceState(initialValue = 0, pendingCount) {
        value = runCatching {
            // 24L * 3600_000 is 86,400,000 ms. At now = 100,000,000 the limit is 13,600,000, and
            // an entry created exactly at 13,600,000 is not counted because the comparison is
            // strict.
            val grenze = System.currentTimeMillis() - 24L * 3600_000
            // Any failure while reading the rejected entries yields 0, so the banner simply does
            // not appear.
            localStore.rejected().count { it.createdAt > grenze }
        }.getOrDefault(0)
    }
    // showLogout opens the confirmation dialog; logoutChecking stays true while the pre-logout
    // sync is still running.
    val showLogout = remember { mutableStateOf(false) }
    val logoutChecking = remember { mutableStateOf(false) }
    // Arbeitszeit-Hinweise vom Server – beim Öffnen des Hauptmenüs abgerufen und
    // als Dialog angezeigt.
    val zeitHinweise = remember { mutableStateOf<List<ArbeitszeitHinweisDto>>(emptyList()) }
    val hinweisAbmelden = remember { mutableStateOf(false) }
    // Set while a notice is being acknowledged, so repeated taps on the dialog button start only
    // one acknowledgement.
    val hinweisLaeuft = remember { mutableStateOf(false) }
    // Erst nach dem Abruf der Hinweise darf die Aktualisierung stören.
    val hinweiseAbgerufen = remember { mutableStateOf(false) }

    // Freigaben frisch vom Server holen – so wirken im Portal geänderte Rechte
    // (z. B. Intervention freigeschaltet) ohne App-Neuanmeldung. Offline bleibt es
    // beim gespeicherten Stand. Anschließend offene „Arbeitszeit beendet"-Hinweise
    // abrufen.
    val access = remember { mutableStateOf(tokenStore.appAccess) }
    // Seeded from the stored name so the greeting shows something before the server answers.
    val userName = remember { mutableStateOf(tokenStore.userName.orEmpty()) }
    // Keyed on Unit, so it runs once per entry into composition. If me() throws, the notice
    // request is skipped too, because both calls share one try block.
    LaunchedEffect(Unit) {
        try {
            val me = apiService.me()
            if (me.isSuccessful) {
                me.body()?.let { u ->
                    u.appAccess?.let {
                        // Access is only overwritten when the server sends it. Both the stored
                        // value and the Compose state are updated, so the tiles recompose
                        // immediately.
                        tokenStore.appAccess = it
                        access.value = it
                    }
                    // These are assigned even when opsCenter is absent, which then stores null in
                    // both fields.
                    tokenStore.opsCenterName = u.opsCenter?.name
                    tokenStore.opsCenterPhone = u.opsCenter?.phone
                    // Name und Administrator-Status frisch – u. a. für die Hallo-Zeile.
                    tokenStore.userName = u.name
                    tokenStore.isAdministrator = u.isAdministrator
                    userName.value = u.name
                }
            }
            val hin = apiService.arbeitszeitHinweise()
            if (hin.isSuccessful) {
                hin.body()?.let {
                    // The notice list drives the dialog below, and abmelden decides whether a
                    // logout follows the notices.
                    zeitHinweise.value = it.data
                    hinweisAbmelden.value = it.abmelden
                }
            }
        } catch (e: Exception) {
            // Offline: gespeicherter Stand bleibt.
        }
        // This sits outside the try block, so it becomes true even when offline. That releases the
        // update offer.
        hinweiseAbgerufen.value = true
    }

    fun notYet(name: String): () -> Unit = {
        Toast.makeText(context, "$name ist noch nicht verfügbar.", Toast.LENGTH_SHORT).show()
    }
    val noAccess = {
        Toast.makeText(
            context,
            "Für diese Funktion fehlt dir die Berechtigung. Ein Administrator kann sie im Portal freischalten.",
            Toast.LENGTH_LONG,
        ).show()
    }

    // When allowed is false the tile is marked unavailable and its click is replaced by the
    // missing-permission toast. For example, tile("Admin", …, false, onOpenAdmin) gives available
    // = false and onClick = noAccess.
    fun tile(label: String, icon: ImageVector, allowed: Boolean, action: () -> Unit): HomeTile =
        HomeTile(label, icon, available = allowed, onClick = if (allowed) action else noAccess)

    // The order of this list is the order of the tiles in the grid, read row by row across the two
    // columns. Termine and Logout are built directly, without an access flag.
    val tiles = listOf(
        tile("Intervention", Icons.Filled.NotificationImportant, access.value.intervention, onOpenIntervention),
        tile("Revier", Icons.Filled.QrCodeScanner, access.value.revier, onOpenRevier),
        tile("Dienstplan", Icons.Filled.CalendarMonth, access.value.dienstplan, onOpenDienstplan),
        tile("Nachrichten", Icons.Filled.Email, access.value.nachrichten, onOpenNachrichten),
        HomeTile("Termine", Icons.Filled.Event, onClick = onOpenTermine),
        tile("Radio / Funk", Icons.Filled.Radio, access.value.radio, onOpenRadio),
        tile("Schichtplaner", Icons.Filled.ViewWeek, access.value.schichtplaner, onOpenSchichtplaner),
        tile("Admin", Icons.Filled.AdminPanelSettings, access.value.admin, onOpenAdmin),
        HomeTile("Logout", Icons.AutoMirrored.Filled.Logout, danger = true, onClick = {
            // Offene Meldungen VOR dem Bestätigungsdialog übertragen versuchen
            // („n ausstehend" prüfen) – der Dialog zeigt das Ergebnis.
            showLogout.value = true
            logoutChecking.value = true
            scope.launch { syncEngine.sync(); logoutChecking.value = false }
        }),
    ).filter { it.available } // Logout immer, sonst nur freigegebene Bereiche

    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 32.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // maxLineSpan makes the greeting fill both columns of its row.
        item(span = { GridItemSpan(maxLineSpan) }, content = greetingItem(userName))
        // Banner für offene Einträge in der Warteschlange.
        if (pendingCount > 0) {
            // Queued entries take priority: the rejection banner is only shown when nothing is
            // pending. Both banners share showQueue to open the queue sheet.
            item(span = { GridItemSpan(maxLineSpan) }, content = syncQueueBannerItem(pendingCountZustand, fremderBesitzerZustand, showQueue))
        } else if (abgelehntNeu.value > 0) {
            // Sonst ein Banner für in den letzten 24 Stunden abgewiesene Einträge.
            item(span = { GridItemSpan(maxLineSpan) }, content = ablehnungBannerItem(abgelehntNeu, showQueue))
        }
        // Each remaining tile takes one cell, so with 5 tiles the last row holds a single card.
        items(tiles.size) { index -> HomeTileCard(tiles[index]) }
    }

    // Only the first notice is displayed; the rest wait until it is confirmed. Each is acknowledged;
    // a requested logout follows the last one.
    zeitHinweise.value.firstOrNull()?.let { hinweis ->
        WachdienstHinweisDialog(
            titel = "Arbeitszeit wurde beendet",
            text = hinweis.text + if (hinweisAbmelden.value)
                "\n\nDu wirst jetzt abgemeldet und meldest dich bitte neu an." else "",
            knopfText = if (hinweisLaeuft.value) "Bitte warten ..." else "Verstanden",
            onSchliessen = {
                if (!hinweisLaeuft.value) {
                    hinweisLaeuft.value = true
                    // The notice, the shared states and onLoggedOut are all passed along, so the
                    // acknowledgement can change what this screen shows.
                    scope.launch {
                        dismissArbeitszeitHinweis(
                            apiService, syncEngine, localStore, tokenStore, onLoggedOut,
                            hinweis, zeitHinweise, hinweisAbmelden, hinweisLaeuft,
                        )
                    }
                }
            },
        )
    }

    if (showQueue.value) {
        // Closing the sheet resets showQueue, which removes it from composition.
        SyncQueueSheet(localStore, syncEngine) { showQueue.value = false }
    }

    if (showLogout.value) {
        // Nur die eigenen offenen Einträge zählen; neu gezählt, wenn sich die
        // Warteschlange oder der Prüfstand ändert.
        val eigeneOffen = remember(pendingCount, logoutChecking.value) {
            // If counting only the user's own entries fails, the total pending count is used
            // instead. Because logoutChecking is a key, both values are recounted once the
            // pre-logout sync returns.
            runCatching { localStore.pendingCountEigene() }.getOrDefault(pendingCount)
        }
        // Offene Einträge nach Art für die Aufzählung im Hinweis.
        val offenNachArt = remember(pendingCount, logoutChecking.value) {
            runCatching { localStore.pendingByKind(true) }.getOrDefault(emptyMap())
        }
        // Bei laufender Schicht weist der Dialog darauf hin, dass Abmelden sie beendet.
        val schichtLaeuft = tokenStore.activeShiftAssignmentId != null
        // Confirming closes the dialog first and then runs the logout in the screen's coroutine
        // scope.
        LogoutDialog(
            checking = logoutChecking.value,
            pendingCount = eigeneOffen,
            onConfirm = {
                showLogout.value = false
                scope.launch { abmeldenAndLogout(apiService, syncEngine, localStore, tokenStore, onLoggedOut) }
            },
            onDismiss = { showLogout.value = false },
            offenNachArt = offenNachArt,
            schichtLaeuft = schichtLaeuft,
        )
    }

    // Eine neuere App-Fassung nur anbieten, solange kein anderer Dialog offen ist.
    if (BuildConfig.SELBSTAKTUALISIERUNG) {
        // darfStoeren is true only when the notices have been fetched, none are left, and neither
        // the logout dialog nor the queue sheet is showing.
        AktualisierungsAngebot(
            darfStoeren = hinweiseAbgerufen.value && zeitHinweise.value.isEmpty() &&
                !showLogout.value && !showQueue.value,
        )
    }
}

/**
 * Shows the name centred in a pill-shaped card; RoundedCornerShape(50) rounds the ends by 50
 * percent of the height.
 */
@Composable
internal fun GreetingPill(name: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 18.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        Row(
            modifier = Modifier
                .background(BgCard, RoundedCornerShape(50))
                .border(1.dp, TextMuted.copy(alpha = 0.3f), RoundedCornerShape(50))
                .padding(horizontal = 24.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.AccountCircle, null, tint = AccentOrange, modifier = Modifier.size(26.dp))
            Text("Hallo, ", color = TextMain, style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(start = 10.dp))
            // Only the name is bold and in the accent colour; "Hallo, " stays in the main text
            // colour.
            Text(name, color = AccentOrange, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Renders a single tile; its colours depend on the danger and available flags.
 */
@Composable
private fun HomeTileCard(tile: HomeTile) {
    // danger is checked before available, so the Logout tile is red even though it is available.
    // Available tiles are orange, and the rest are muted.
    val accent = when {
        tile.danger -> DangerRed
        tile.available -> AccentOrange
        else -> TextMuted
    }
    val labelColor = when {
        tile.danger -> DangerRed
        tile.available -> TextMain
        else -> TextMuted
    }
    // Only danger tiles get a solid red border; every other tile gets a faint muted border at 20
    // percent alpha.
    val border = if (tile.danger) DangerRed else TextMuted.copy(alpha = 0.2f)
    // The minimum height of 78 dp keeps tiles with one-line and two-line labels the same size. The
    // tile is only clickable when onClick is non-null.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 78.dp)
            .background(BgCard, RoundedCornerShape(14.dp))
            .border(1.dp, border, RoundedCornerShape(14.dp))
            .then(if (tile.onClick != null) Modifier.clickable { tile.onClick() } else Modifier)
            .padding(horizontal = 8.dp, vertical = 11.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(tile.icon, null, tint = accent, modifier = Modifier.size(25.dp))
        // The label is shown in capitals and wraps to at most two lines, centred under the icon.
        Text(
            tile.label.uppercase(),
            color = labelColor,
            fontWeight = FontWeight.Bold,
            fontSize = 12.5.sp,
            lineHeight = 15.sp,
            letterSpacing = 0.3.sp,
            textAlign = TextAlign.Center,
            maxLines = 2,
            modifier = Modifier.fillMaxWidth().padding(top = 7.dp),
        )
    }
}

/**
 * Abmelden über [Abmeldung].
 */
internal suspend fun abmelden(
    apiService: ApiService,
    syncEngine: SyncEngine,
    localStore: LocalStore,
    tokenStore: TokenStore,
) {
    // Only forwards to Abmeldung.durchfuehren with the same four dependencies.
    Abmeldung.durchfuehren(apiService, syncEngine, localStore, tokenStore)
}

/**
 * Logout-Bestätigung: zeigt, ob noch eigene Einträge offen sind. Während der
 * Prüfung ist das Bestätigen gesperrt.
 */
@Composable
private fun LogoutDialog(
    checking: Boolean,
    pendingCount: Int,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    offenNachArt: Map<String, Int> = emptyMap(),
    schichtLaeuft: Boolean = false,
) {
    // Offene Einträge erst nach der Prüfung melden.
    val hasPending = !checking && pendingCount > 0
    // When a shift is running, this warning is placed in front of either result text, but not in
    // front of the in-progress text.
    val schichtHinweis = if (schichtLaeuft)
        "Deine Schicht läuft noch – sie wird mit dem Abmelden beendet und die Arbeitszeit " +
            "gestoppt. "
    else
        ""
    // While checking is true, the in-progress text wins whatever the count is. For example, with
    // checking false, pendingCount 3 and a running shift, the text is the shift warning, then the
    // pending summary, then the reassurance about background sync.
    val hinweis = when {
        checking -> "Übertragung läuft ..."
        // offenNachArt is given for the breakdown and pendingCount as the total for the summary
        // sentence.
        hasPending -> schichtHinweis + "Es wurden noch nicht alle Inhalte übertragen: " +
            offenBeschreiben(offenNachArt, pendingCount) +
            "." +
            " Die Übertragung läuft im Hintergrund weiter – auch nach dem Abmelden, sobald " +
            "Empfang da ist. Es geht nichts verloren."
        else -> schichtHinweis + "Alle Einträge sind übertragen."
    }
    // bestaetigenAktiv = !checking blocks confirmation until the sync started by the Logout tile
    // has returned.
    WachdienstDialog(
        titel = "Wirklich abmelden?",
        text = hinweis,
        bestaetigenText = "Abmelden",
        bestaetigenAktiv = !checking,
        onBestaetigen = onConfirm,
        onAbbrechen = onDismiss,
    )
}

/*
 * Shows the day's shift assignments, reloads them from the server on a timer, falls back to a
 * locally stored copy when the server cannot be reached, and starts a chosen shift behind a PSA
 * checklist dialog. Each piece of screen state lives in a remembered MutableState. The holder
 * objects themselves are passed to schichtenScreenLaden and to the helpers built here, so those
 * helpers write the same state the composable reads. A successful fetch is written into
 * assignments and into localStore under "schichten" and "schichten:stand"; a failed fetch reads
 * that stored copy back. While pendingAssignment is non-null the confirmation dialog is shown, and
 * both success callbacks of the start block first record the shift in tokenStore through
 * schichtMerken before control goes back to the caller.
 */
package de.allaro.wachdienst.ui.revier

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.gson.Gson

import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.local.LocalStore
import de.allaro.wachdienst.data.model.ShiftAssignmentDto
import de.allaro.wachdienst.data.model.ShiftAssignmentsResponse
import de.allaro.wachdienst.data.store.TokenStore
import de.allaro.wachdienst.data.sync.SyncEngine
import de.allaro.wachdienst.ui.theme.WachdienstEingabeDialog
import de.allaro.wachdienst.ui.theme.WachdienstHinweisDialog
import de.allaro.wachdienst.ui.theme.accentOrange
import de.allaro.wachdienst.ui.theme.bgCard
import de.allaro.wachdienst.ui.theme.dangerRed
import de.allaro.wachdienst.ui.theme.outlineMuted
import de.allaro.wachdienst.ui.theme.successGreen
import de.allaro.wachdienst.ui.theme.textMuted

import java.time.Instant
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Listet die heutigen Schichten und startet nach der PSA-Kontrolle die gewaehlte Schicht.

/** Aktualisierungstakt der Ansicht in Millisekunden (alle 30 Sekunden neu pruefen). */
private const val AKTUALISIERUNGSTAKT_MS = 30_000L

/** Formatierer fuer die Uhrzeit unter der Listenueberschrift. */
private val UHRZEIT = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Each state value is kept twice: as a holder named ...Zustand, which can be handed out, and as a
 * delegated var, which is read here so that changes trigger recomposition. onShiftStarted is also
 * passed unwrapped to the card click handler, so that path does not go through schichtMerken.
 */
@Composable
fun SchichtenScreen(
    apiService: ApiService,
    tokenStore: TokenStore,
    localStore: LocalStore,
    syncEngine: SyncEngine,
    onShiftStarted: (shiftId: Int, shiftName: String) -> Unit,
    onVehicleHandoverRequired: (shiftId: Int, vehicleId: Int, shiftName: String) -> Unit,
    onBack: () -> Unit,
) {
    // One Gson instance survives recomposition and is shared by the first load, the reload helper
    // and the start block.
    val gson = remember { Gson() }
    // Starts empty. ausAblage checks for exactly this empty state to decide whether anything is
    // already on screen.
    val assignmentsZustand = remember { mutableStateOf<List<ShiftAssignmentDto>>(emptyList()) }
    var assignments by assignmentsZustand
    // Starts true, so the first frame shows the large spinner before the LaunchedEffect has run.
    val loadingZustand = remember { mutableStateOf(true) }
    var loading by loadingZustand
    // Set only by a failed first load that has no stored fallback. A successful fetch or a
    // restored copy clears it again.
    val errorMessageZustand = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageZustand
    // Schicht, deren PSA-Kontrolle gerade bestaetigt werden soll.
    val pendingAssignmentZustand = remember { mutableStateOf<ShiftAssignmentDto?>(null) }
    var pendingAssignment by pendingAssignmentZustand
    // The three checklist flags belong to the whole screen, not to one assignment. They are handed
    // to the card click handler together with pendingAssignment.
    val psaAusweisZustand = remember { mutableStateOf(false) }
    var psaAusweis by psaAusweisZustand
    val psaKleidungZustand = remember { mutableStateOf(false) }
    var psaKleidung by psaKleidungZustand
    val psaAusruestungZustand = remember { mutableStateOf(false) }
    var psaAusruestung by psaAusruestungZustand
    // Set before the start coroutine is launched. While it is true, the confirm button is disabled
    // and cancelling does nothing.
    val startingZustand = remember { mutableStateOf(false) }
    var starting by startingZustand
    // Fehler beim Starten erscheint als Dialog.
    val startFehlerZustand = remember { mutableStateOf<String?>(null) }
    var startFehler by startFehlerZustand
    // Tied to this composable: the manual refresh and the shift start launched in this scope are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Uhrzeit des letzten erfolgreichen Holens vom Server (fuer die Anzeige im Kopf).
    val standVonZustand = remember { mutableStateOf<LocalTime?>(null) }
    // Stays null until a fetch succeeds or a stored timestamp is restored. While it is null, the
    // Stand line is not drawn at all.
    var standVon by standVonZustand
    // Hintergrund-Aktualisierung laeuft: bisherige Liste bleibt sichtbar.
    val laedtNachZustand = remember { mutableStateOf(false) }
    var laedtNach by laedtNachZustand
    // Anzeige kommt aus dem Offline-Speicher, weil der Server nicht erreichbar ist.
    val veraltetZustand = remember { mutableStateOf(false) }
    var veraltet by veraltetZustand

    // Schichten beim Oeffnen holen und danach alle 30 Sekunden nachladen, solange der
    // Bildschirm offen ist. Geht das Neuladen schief, bleibt die eingeblendete Liste
    // stehen und es erscheint keine Fehlermeldung.
    val nachladen = SchichtenNachladen(
        apiService, loadingZustand, laedtNachZustand, assignmentsZustand, standVonZustand,
        veraltetZustand, errorMessageZustand, localStore, gson,
    )
    // Keyed on Unit, so the effect runs once per entry into composition and is cancelled, loop
    // included, when the screen leaves. Only this first call uses the large spinner and the error
    // text. Later rounds go through nachladen with the effect's own scope. With the 30_000 ms
    // interval, a screen kept open for two minutes makes the first call plus roughly four timed
    // reloads.
    LaunchedEffect(Unit) {
        schichtenScreenLaden(
            apiService, loadingZustand, laedtNachZustand, assignmentsZustand, standVonZustand,
            veraltetZustand, errorMessageZustand, localStore, gson, zeigeLadeFeedback = true,
        )
        while (true) {
            delay(AKTUALISIERUNGSTAKT_MS)
            nachladen(this)
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // Kopfzeile mit Zurueck-Pfeil
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Kompakter "Zurueck"-Button oben links: Pfeil + Klartext.
            Row(
                modifier = Modifier.clickable { onBack() },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Zum Hauptmenü",
                    modifier = Modifier.size(22.dp),
                    tint = accentOrange,
                )
                Spacer(Modifier.size(8.dp))
                Text(
                    text = "Hauptmenü",
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            // Weight 1f lets the title take all the space between the back button and the refresh
            // control, aligned to the right.
            Text(
                text = "SCHICHTWAHL",
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp),
                color = textMuted,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.2.sp,
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.labelMedium,
            )
            // While laedtNach is true the refresh icon is not composed, so it cannot be tapped.
            // During the first load only loading is set, so the icon stays visible then.
            if (laedtNach) {
                // Winzige Anzeige, dass im Hintergrund gerade aktualisiert wird.
                CircularProgressIndicator(
                    modifier = Modifier.padding(start = 10.dp).size(18.dp),
                    color = accentOrange,
                    strokeWidth = 2.dp,
                )
            } else {
                // Manuelles Aktualisieren.
                Icon(
                    imageVector = Icons.Filled.Refresh,
                    contentDescription = "Schichten aktualisieren",
                    modifier = Modifier
                        .padding(start = 6.dp)
                        .size(34.dp)
                        .clickable {
                            // Runs in the remembered scope, not in the effect's scope. This reload
                            // does not move the timer loop, which keeps its own 30-second
                            // schedule.
                            scope.launch {
                                nachladen(this)
                            }
                        }
                        .padding(6.dp),
                    tint = accentOrange,
                )
            }
        }

        // Hinweis unter dem Kopf: ab wann die angezeigten Daten vom Server stammen.
        // Bei Verbindungsproblemen wird der Zeitpunkt rot hervorgehoben und
        // ausgeschrieben.
        standVon?.let { uhr ->
            Text(
                text = if (veraltet) "Stand ${uhr.format(UHRZEIT)} – keine Verbindung, wird weiter versucht" else "Stand ${uhr.format(UHRZEIT)}",
                modifier = Modifier.padding(start = 14.dp, bottom = 6.dp),
                color = if (veraltet) dangerRed else textMuted,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        HorizontalDivider(color = outlineMuted.copy(alpha = 0.35f))

        // Branch order decides what is shown: the first-load spinner beats everything, then the
        // error text, then the empty message. Background reloads never set loading, so the list
        // stays visible while they run.
        if (loading) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator(color = accentOrange)
            }
        } else if (errorMessage != null) {
            // Delegated properties cannot be smart-cast, so the fallback only satisfies the type.
            // This branch is entered only with a non-null message.
            Text(
                text = errorMessage ?: "",
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(24.dp),
            )
        } else if (assignments.isEmpty()) {
            // Reached when a successful fetch returns no data list or an empty one.
            Text(
                text = "Für heute ist dir keine Schicht zugewiesen.",
                color = textMuted,
                modifier = Modifier.padding(24.dp),
            )
        } else {
            // The list holds a fixed notice first, then one card per assignment, then a spacer so
            // the last card does not sit flush with the bottom edge.
            LazyColumn(
                modifier = Modifier.padding(horizontal = 16.dp),
            ) {
                // Hinweiskasten ueber der Schichtliste.
                item {
                    Text(
                        text = "Fahrzeug auf der Wache bereitstellen lassen.\nFangt fruehzeitig an und holt erst am Revier den Streifenwagen ab.",
                        color = MaterialTheme.colorScheme.error,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier
                            .padding(bottom = 14.dp)
                            .background(
                                MaterialTheme.colorScheme.error.copy(alpha = 0.10f),
                                RoundedCornerShape(14.dp),
                            )
                            .border(
                                1.dp,
                                MaterialTheme.colorScheme.error,
                                RoundedCornerShape(14.dp),
                            )
                            .padding(14.dp),
                    )
                }
                // Assignment ids serve as item keys and must be unique within the list. The time
                // range falls back to the raw string when uhrzeit cannot parse it, and to an empty
                // string when the value is null. For example, a start of "06:00" without date and
                // offset, with a null end, shows as "06:00 – ". laeuft compares the id stored in
                // tokenStore with each item on every composition of the list.
                items(assignments, key = { it.id }) { item ->
                    SchichtKarte(
                        name = item.shift.name,
                        zeitraum = "${item.startTime?.let(::uhrzeit) ?: item.startTime.orEmpty()} – ${item.endTime?.let(::uhrzeit) ?: item.endTime.orEmpty()}",
                        offen = item.openNow,
                        onClick = SchichtWaehlen(
                            // Schicht laeuft bereits: direkt weiter.
                            laeuft = tokenStore.activeShiftAssignmentId == item.id,
                            onShiftStarted = onShiftStarted,
                            assignment = item,
                            psaAusweis = psaAusweisZustand,
                            psaKleidung = psaKleidungZustand,
                            psaAusruestung = psaAusruestungZustand,
                            pendingAssignment = pendingAssignmentZustand,
                        ),
                    )
                }
                item {
                    Spacer(modifier = Modifier.height(16.dp))
                }
            }
        }
    }

    // PSA-Sicherheitskontrolle: muss bestätigt werden, BEVOR der Dienst startet.
    pendingAssignment?.let { assignment ->
        // Schicht wurde schon einmal bestaetigt -> PSA-Kontrolle gar nicht mehr zeigen.
        val psaSchonBestaetigt = assignment.psaBestaetigt
        // An assignment already confirmed skips the checklist entirely. Otherwise all three boxes
        // must be ticked: with two of three ticked, the confirm button stays disabled.
        val psaVollstaendig = psaSchonBestaetigt || (psaAusweis && psaKleidung && psaAusruestung)
        // Confirming sets starting first, which disables the button on the next recomposition and
        // blocks cancelling, then launches the start block in the screen scope. Both success
        // callbacks store the shift in tokenStore before handing control on. starting,
        // pendingAssignment and startFehler are passed as holders, not as current values.
        WachdienstEingabeDialog(
            titel = assignment.shift.name,
            text = if (psaSchonBestaetigt) {
                "Schicht jetzt starten? Deine Arbeitszeit beginnt damit."
            } else {
                "PSA-Kontrolle: Bitte vor dem Start bestätigen. Deine Arbeitszeit beginnt mit dem Start."
            },
            bestaetigenText = if (starting) "..." else "Starten",
            bestaetigenAktiv = psaVollstaendig && !starting,
            onBestaetigen = {
                starting = true
                scope.launch(
                    block = SchichtStarten(
                        apiService = apiService,
                        assignment = assignment,
                        localStore = localStore,
                        gson = gson,
                        onVehicleHandoverRequired = { id, fahrzeug, name ->
                            schichtMerken(tokenStore, id, name)
                            onVehicleHandoverRequired(id, fahrzeug, name)
                        },
                        onShiftStarted = { id, name ->
                            schichtMerken(tokenStore, id, name)
                            onShiftStarted(id, name)
                        },
                        starting = startingZustand,
                        pendingAssignment = pendingAssignmentZustand,
                        startFehler = startFehlerZustand,
                        syncEngine = syncEngine,
                    ),
                )
            },
            onAbbrechen = { if (!starting) pendingAssignment = null },
        ) {
            // The checklist is built only when confirmation is still needed, matching the
            // psaSchonBestaetigt shortcut in psaVollstaendig.
            if (!psaSchonBestaetigt) {
                Column {
                    PsaHaken(
                        text = "Dienstausweis dabei",
                        gesetzt = psaAusweis,
                        onWechsel = { psaAusweis = it },
                    )
                    PsaHaken(
                        text = "Dienstkleidung angelegt",
                        gesetzt = psaKleidung,
                        onWechsel = { psaKleidung = it },
                    )
                    PsaHaken(
                        text = "Ausrüstung vollständig",
                        gesetzt = psaAusruestung,
                        onWechsel = { psaAusruestung = it },
                    )
                }
            }
        }
    }

    // Fehlermeldung nach missglücktem Schichtstart als Dialog anzeigen.
    startFehler?.let { fehler ->
        WachdienstHinweisDialog(
            titel = "Schicht nicht gestartet",
            text = fehler,
            knopfText = "Verstanden",
            onSchliessen = { startFehler = null },
        )
    }
}

/**
 * Holt die Schichtliste und legt sie ab; ohne Verbindung zeigt sie die abgelegte. Mit
 * [zeigeLadeFeedback] (erster Aufruf) der große Ladekreis und ein Fehlertext, sonst nur die kleine
 * Anzeige im Kopf.
 */
internal suspend fun schichtenScreenLaden(
    apiService: ApiService,
    loading: MutableState<Boolean>,
    laedtNach: MutableState<Boolean>,
    assignments: MutableState<List<ShiftAssignmentDto>>,
    standVon: MutableState<LocalTime?>,
    veraltet: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    localStore: LocalStore,
    gson: Gson,
    zeigeLadeFeedback: Boolean,
) {
    // These delegated locals write straight into the caller's holders, so every assignment in this
    // function shows up on screen.
    var loading by loading
    var laedtNach by laedtNach
    var assignments by assignments
    var standVon by standVon
    var veraltet by veraltet
    var errorMessage by errorMessage
    // Keine Verbindung: das zeigen, was vorher abgeholt wurde. Liefert true,
    // wenn eine Liste sichtbar ist (bereits angezeigt oder aus der Ablage).
    fun ausAblage(): Boolean {
        // A list already on screen is kept as it is: nothing is read from storage, and veraltet
        // and standVon are left untouched.
        if (assignments.isNotEmpty()) return true
        // A missing key, a failed read or unparsable JSON all return false, which leaves the
        // caller to decide about an error text.
        val ablage = runCatching { localStore.get("schichten") }.getOrNull() ?: return false
        val gelesen = runCatching {
            gson.fromJson(ablage, ShiftAssignmentsResponse::class.java)?.data
        }.getOrNull() ?: return false
        // An empty stored list counts as nothing to show, so the caller may still set its error
        // text.
        if (gelesen.isEmpty()) return false
        assignments = gelesen
        veraltet = true
        errorMessage = null
        // The stored value is epoch milliseconds as text, converted to device-local time. A
        // missing or non-numeric value yields null, which hides the Stand line instead of failing.
        standVon = runCatching {
            localStore.get("schichten:stand")?.let { ms ->
                Instant.ofEpochMilli(ms.toLong())
                    .atZone(ZoneId.systemDefault())
                    .toLocalTime()
            }
        }.getOrNull()
        return true
    }

    // The flag picks the indicator: loading for the first call, laedtNach for reloads. Both are
    // cleared in finally.
    val ersterAufruf = zeigeLadeFeedback
        if (ersterAufruf) loading = true else laedtNach = true
        try {
            val antwort = apiService.shiftAssignments()
            // A non-success HTTP status takes the same fallback as a lost connection, except that
            // the first call names the code; for example, 503 gives "(Fehler 503)". A reload with
            // nothing to fall back on changes nothing.
            if (!antwort.isSuccessful) {
                if (ausAblage()) {
                    // Needed for ausAblage's early return, which keeps a visible list but does not
                    // mark it stale itself.
                    veraltet = true
                } else if (ersterAufruf) {
                    errorMessage =
                        "Schichten konnten nicht geladen werden (Fehler ${antwort.code()})."
                }
                return
            }
            // A missing body or missing data becomes an empty list, which the screen shows as no
            // shift assigned.
            assignments = antwort.body()?.data.orEmpty()
            // Erfolgreicher Abruf: Stand merken, Verbindungshinweis zuruecknehmen.
            standVon = LocalTime.now()
            veraltet = false
            errorMessage = null
            // Aktuellen Stand im Offline-Speicher ablegen - das zeigt die App,
            // wenn sie spaeter ohne Verbindung geoeffnet wird.
            runCatching {
                // Both writes share one runCatching, so a storage failure never undoes the
                // successful fetch. If the first write succeeds and the second fails, the old
                // timestamp stays next to the new list. Gson writes a null body as JSON null,
                // which ausAblage later reads back as nothing stored.
                localStore.put("schichten", gson.toJson(antwort.body()))
                localStore.put(
                    "schichten:stand",
                    System.currentTimeMillis().toString(),
                )
            }
        } catch (e: Exception) {
            // Any exception from the request or from reading its response takes the same fallback
            // path, with a generic message on the first call only.
            if (ausAblage()) {
                veraltet = true
            } else if (ersterAufruf) {
                errorMessage = "Keine Verbindung zum Server."
            }
        } finally {
            // Runs on every exit, including the early return above, so neither spinner can stay
            // up.
            loading = false
            laedtNach = false
        }
}

/** Die gestartete Schicht merken (Abmeldung, Rundgang und Dashboard lesen sie). */
private fun schichtMerken(tokenStore: TokenStore, id: Int, name: String) {
    // The start time is written as an ISO-8601 timestamp with the device's current offset, taken
    // when this function runs.
    tokenStore.activeShiftAssignmentId = id
    tokenStore.activeShiftName = name
    tokenStore.schichtStartIso = OffsetDateTime.now().toString()
}

/** Ein Eintrag in der Schichtliste - tippbar, solange die Schicht offen ist. */
@Composable
private fun SchichtKarte(
    name: String,
    zeitraum: String,
    offen: Boolean,
    beendetUm: String? = null,
    onClick: () -> Unit,
) {
    // The card is clickable only while offen is true. A closed card still renders but ignores
    // taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .background(bgCard, RoundedCornerShape(14.dp))
            .border(1.dp, outlineMuted.copy(alpha = 0.4f), RoundedCornerShape(14.dp))
            .then(if (offen) Modifier.clickable { onClick() } else Modifier)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = name,
                color = if (offen) Color.White else textMuted,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = zeitraum,
                modifier = Modifier.padding(top = 2.dp),
                color = textMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
            // A finish time outranks the open state for the status line and the icon. Clickability
            // still follows offen alone.
            if (beendetUm != null) {
                Text(
                    text = "Beendet um $beendetUm Uhr",
                    modifier = Modifier.padding(top = 2.dp),
                    color = successGreen,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else if (!offen) {
                Text(
                    text = "Geschlossen",
                    modifier = Modifier.padding(top = 2.dp),
                    color = textMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The icon follows the same order as the status line: finished, then open, then locked.
        if (beendetUm != null) {
            Icon(
                imageVector = Icons.Filled.CheckCircle,
                contentDescription = "Beendet",
                modifier = Modifier.size(24.dp),
                tint = successGreen,
            )
        } else if (offen) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = accentOrange,
            )
        } else {
            Icon(
                imageVector = Icons.Filled.Lock,
                contentDescription = "Geschlossen",
                modifier = Modifier.size(22.dp),
                tint = textMuted,
            )
        }
    }
}

/**
 * Formats in the timestamp's own offset, not the device zone, so a time given as 22:30 with offset
 * +00:00 shows as 22:30 on any device. Input that is not a full ISO offset timestamp returns null.
 */
private fun uhrzeit(zeitstempel: String): String? =
    runCatching {
        OffsetDateTime.parse(zeitstempel).format(DateTimeFormatter.ofPattern("HH:mm"))
    }.getOrNull()

@Composable
private fun PsaHaken(
    text: String,
    gesetzt: Boolean,
    onWechsel: (Boolean) -> Unit,
) {
    // The whole row toggles the box, so tapping the label works like tapping the checkbox. Both
    // report the new value through the same onWechsel callback.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onWechsel(!gesetzt) }
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = gesetzt,
            onCheckedChange = onWechsel,
            colors = CheckboxDefaults.colors(
                checkedColor = accentOrange,
                checkmarkColor = Color.Black,
            ),
        )
        Text(
            text = text,
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

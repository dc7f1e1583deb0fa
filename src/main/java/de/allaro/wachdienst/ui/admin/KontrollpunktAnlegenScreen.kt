package de.allaro.wachdienst.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.google.android.gms.location.LocationServices
import de.allaro.wachdienst.data.NfcTagBus
import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.model.AdminSiteDto
import de.allaro.wachdienst.ui.nachrichten.Kopfzeile
import de.allaro.wachdienst.ui.theme.WachdienstHinweisDialog
import de.allaro.wachdienst.ui.theme.accentOrange
import de.allaro.wachdienst.ui.theme.bgCard
import de.allaro.wachdienst.ui.theme.dangerRed
import de.allaro.wachdienst.ui.theme.outlineMuted
import de.allaro.wachdienst.ui.theme.successGreen
import de.allaro.wachdienst.ui.theme.textMuted
import de.allaro.wachdienst.ui.theme.wachdienstFieldColors

import kotlinx.coroutines.launch

/**
 * Admin-Seite: einen neuen Kontrollpunkt an einem Objekt anlegen, wahlweise gleich in einen
 * Rundgang übernommen. Der Chip wird gescannt und muss frei sein.
 */
@Composable
fun KontrollpunktAnlegenScreen(
    api: ApiService,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()

    val objekte = remember { mutableStateOf<List<AdminSiteDto>>(emptyList()) }
    val objektId = rememberSaveable { mutableStateOf<Int?>(null) }
    val name = remember { mutableStateOf("") }
    val pflicht = remember { mutableStateOf(true) }
    val rundgangId = remember { mutableStateOf<Int?>(null) }
    val reihenfolge = remember { mutableStateOf("") }
    val bereichszeit = remember { mutableStateOf<String?>(null) }
    val breite = remember { mutableStateOf<Double?>(null) }
    val laenge = remember { mutableStateOf<Double?>(null) }
    val standortLaeuft = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val standortDienst = remember(context) { LocationServices.getFusedLocationProviderClient(context) }
    val chip = remember { mutableStateOf<String?>(null) }
    // Solange gesetzt, wartet die Seite auf einen Chip (der Text steht im Dialog).
    val chipSchritt = remember { mutableStateOf<String?>(null) }
    val speichert = remember { mutableStateOf(false) }
    val fehler = remember { mutableStateOf("") }
    val erfolg = remember { mutableStateOf("") }

    val gelesenerTag by NfcTagBus.lastTagId.collectAsState()
    val gewaehlt = objekte.value.firstOrNull { it.id == objektId.value }

    LaunchedEffect(Unit) {
        val antwort = runCatching { api.adminObjekte() }.getOrNull()
        if (antwort?.isSuccessful == true) {
            objekte.value = antwort.body()?.data ?: emptyList()
        } else {
            fehler.value = if (antwort?.code() == 403) {
                "Nur Administratoren dürfen Kontrollpunkte anlegen."
            } else {
                "Objekte konnten nicht geladen werden (${antwort?.code() ?: "keine Verbindung"})."
            }
        }
    }

    // Ein gelesener Chip wird verbraucht und geprüft; die Prüfung läuft im Scope der Seite, damit
    // das Verbrauchen (neuer Schlüssel dieses Effekts) sie nicht abbricht.
    LaunchedEffect(gelesenerTag, chipSchritt.value) {
        val tag = gelesenerTag
        if (chipSchritt.value != null && tag != null) {
            NfcTagBus.consume()
            chipSchritt.value = "Chip wird geprüft …"
            scope.launch { kontrollpunktChipPruefen(api, tag, chipSchritt, fehler, chip) }
        }
    }

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Kopfzeile("PUNKT ANLEGEN", onBack)
        Column(modifier = Modifier.padding(14.dp)) {
            Abschnitt("OBJEKT")
            objekte.value.forEach { o ->
                Wahl(o.name, gewaehlt?.id == o.id) { objektId.value = o.id; rundgangId.value = null }
            }

            if (gewaehlt != null) {
                Abschnitt("KONTROLLPUNKT")
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Name") },
                    singleLine = true,
                    colors = wachdienstFieldColors(),
                )
                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for ((wert, text) in listOf(true to "Zwingend", false to "Optional")) {
                        Wahl(text, pflicht.value == wert, Modifier.weight(1f)) { pflicht.value = wert }
                    }
                }

                Abschnitt("RUNDGANG")
                Wahl("Keinem Rundgang zuordnen", rundgangId.value == null) { rundgangId.value = null }
                gewaehlt.patrols.forEach { r ->
                    Wahl(r.name, rundgangId.value == r.id) { rundgangId.value = r.id }
                }
                if (rundgangId.value != null) {
                    OutlinedTextField(
                        value = reihenfolge.value,
                        onValueChange = { reihenfolge.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Position im Rundgang (leer = am Ende)") },
                        singleLine = true,
                        colors = wachdienstFieldColors(),
                    )
                }

                Abschnitt("BEREICHSZEIT")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for ((wert, text) in listOf(null to "Keine", "start" to "Starten", "stop" to "Beenden")) {
                        Wahl(text, bereichszeit.value == wert, Modifier.weight(1f)) { bereichszeit.value = wert }
                    }
                }

                Abschnitt("STANDORT")
                Text(
                    breite.value?.let { "%.5f, %.5f".format(it, laenge.value) } ?: "Kein Standort übernommen",
                    color = textMuted, style = MaterialTheme.typography.bodySmall,
                )
                Knopf(if (standortLaeuft.value) "Standort wird ermittelt …" else "Standort übernehmen", !standortLaeuft.value) {
                    fehler.value = ""
                    standortLaeuft.value = true
                    scope.launch { standortUebernehmen(standortDienst, standortLaeuft, fehler, breite, laenge) }
                }

                Abschnitt("CHIP")
                Text(
                    chip.value?.let { "Chip $it" } ?: "Noch kein Chip gescannt",
                    color = textMuted, style = MaterialTheme.typography.bodySmall,
                )
                Knopf("Chip scannen", true) {
                    fehler.value = ""
                    // Ein früher gelesener Chip darf nicht gleich übernommen werden.
                    NfcTagBus.consume()
                    chipSchritt.value = "Den neuen Chip jetzt an das Telefon halten."
                }

                val bereit = name.value.isNotBlank() && chip.value != null && !speichert.value
                Knopf("Kontrollpunkt anlegen", bereit) {
                    speichert.value = true
                    fehler.value = ""
                    erfolg.value = ""
                    scope.launch {
                        kontrollpunktSpeichern(
                            api, gewaehlt, name, pflicht, rundgangId, reihenfolge, bereichszeit,
                            breite, laenge, chip, speichert, fehler, erfolg, objekte,
                        )
                    }
                }

                Abschnitt("PUNKTE AM OBJEKT (${gewaehlt.checkpoints.size})")
                gewaehlt.checkpoints.forEach { p ->
                    Text(p.name, color = Color.White, style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(vertical = 3.dp))
                }
            }

            if (fehler.value.isNotBlank()) {
                Text(fehler.value, color = dangerRed, style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 14.dp))
            }
            if (erfolg.value.isNotBlank()) {
                Text(erfolg.value, color = successGreen, style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 14.dp))
            }
        }
    }

    chipSchritt.value?.let { schritt ->
        WachdienstHinweisDialog("Chip scannen", schritt, knopfText = "Abbrechen", onSchliessen = { chipSchritt.value = null })
    }
}

/** Eine wählbare Zeile; die gewählte ist orange umrandet. */
@Composable
private fun Wahl(text: String, aktiv: Boolean, modifier: Modifier = Modifier.fillMaxWidth(), onKlick: () -> Unit) {
    Text(
        text,
        modifier = modifier
            .padding(bottom = 6.dp)
            .background(bgCard, RoundedCornerShape(9.dp))
            .border(1.dp, if (aktiv) accentOrange else outlineMuted.copy(alpha = 0.3f), RoundedCornerShape(9.dp))
            .clickable { onKlick() }
            .padding(12.dp),
        color = if (aktiv) accentOrange else Color.White,
        fontWeight = if (aktiv) FontWeight.Bold else FontWeight.Normal,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun Knopf(text: String, aktiv: Boolean, onKlick: () -> Unit) {
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .background(if (aktiv) accentOrange else outlineMuted, RoundedCornerShape(10.dp))
            .clickable(enabled = aktiv) { onKlick() }
            .padding(vertical = 13.dp),
        color = Color.Black,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.labelMedium,
    )
}

/*
 * Shows the radio stations, fetched once from the server, as grouped choices above a bottom bar
 * naming the station now playing. Playback state is not held here: the current station, the
 * connecting flag and the last error are collected from RadioDienst's flows, and the screen only
 * calls starte, stoppe and fehlerGelesen on it. Selecting an entry starts its stream. The bar's
 * status line and stop button appear only while a station is active, and a pending error shows as
 * a dialog.
 */
package de.allaro.wachdienst.ui.radio

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.model.RadioStationDto
import de.allaro.wachdienst.data.radio.RadioDienst
import de.allaro.wachdienst.ui.common.AuswahlGroup
import de.allaro.wachdienst.ui.common.AuswahlItem
import de.allaro.wachdienst.ui.common.AuswahlScreen
import de.allaro.wachdienst.ui.theme.WachdienstHinweisDialog
import de.allaro.wachdienst.ui.theme.accentOrange
import de.allaro.wachdienst.ui.theme.bgCard
import de.allaro.wachdienst.ui.theme.dangerRed
import de.allaro.wachdienst.ui.theme.textMain
import de.allaro.wachdienst.ui.theme.textMuted

/**
 * Sender nach Gruppen; die Wiedergabe selbst läuft im [RadioDienst] und überdauert diesen
 * Bildschirm. Unten steht, was gerade läuft, mit Stopp.
 */
@Composable
fun RadioScreen(api: ApiService, onBack: () -> Unit) {
    // The context is passed to RadioDienst.starte and stoppe.
    val context = LocalContext.current
    var sender by remember { mutableStateOf<List<RadioStationDto>>(emptyList()) }
    var laedt by remember { mutableStateOf(true) }
    var ladeFehler by remember { mutableStateOf<String?>(null) }
    // collectAsState recomposes the screen whenever RadioDienst publishes a new value, which keeps
    // the highlight and the bottom bar in step with the service.
    val aktuell by RadioDienst.aktuell.collectAsState()
    val verbindet by RadioDienst.verbindetGerade.collectAsState()
    val fehler by RadioDienst.letzterFehler.collectAsState()

    // A missing body gives an empty list, and ladeFehler is set on either an HTTP error or a
    // thrown exception.
    LaunchedEffect(Unit) {
        try {
            val antwort = api.radioSender()
            if (antwort.isSuccessful) sender = antwort.body()?.data.orEmpty()
            else ladeFehler = "Sender konnten nicht geladen werden (${antwort.code()})."
        } catch (e: Exception) { ladeFehler = "Keine Verbindung zum Server." } finally { laedt = false }
    }

    // The groups are rebuilt on each recomposition. groupBy keeps first-seen order, so stations A
    // (Pop), B (News), C (Pop) become Pop [A, C] followed by News [B].
    Column(Modifier.fillMaxSize()) {
        // Schlüssel eines Eintrags ist die Stream-Adresse; der laufende Sender ist hervorgehoben.
        val gruppen = sender.groupBy { it.group }.map { (gruppe, liste) ->
            AuswahlGroup(gruppe, liste.map { AuswahlItem(it.url, it.name, highlighted = it.url == aktuell?.url) })
        }
        // weight(1f) lets the choices take the height the bottom bar leaves over, which keeps the
        // bar on screen.
        Box(Modifier.weight(1f)) {
            // There is no separate error branch: after a failed load the list is empty and
            // ladeFehler replaces the default emptyText.
            when {
                laedt -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = accentOrange)
                }
                else -> AuswahlScreen(
                    groups = gruppen,
                    onSelect = { RadioDienst.starte(context, it.label, it.key) },
                    onClose = onBack,
                    emptyText = ladeFehler ?: "Keine Sender hinterlegt.",
                )
            }
        }
        Row(
            Modifier.fillMaxWidth().background(bgCard).padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(aktuell?.name ?: "Kein Sender aktiv", color = textMain, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium)
                if (aktuell != null) {
                    // The status line uses RadioDienst's verbindetGerade flag to tell the
                    // connecting phase apart from playback.
                    Text(if (verbindet) "Verbindet …" else "Läuft", color = textMuted,
                        style = MaterialTheme.typography.labelSmall)
                }
            }
            if (aktuell != null) {
                Text(
                    "Stopp",
                    color = textMain,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.background(dangerRed, RoundedCornerShape(8.dp))
                        .clickable { RadioDienst.stoppe(context) }
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                )
            }
        }
    }

    // Ein Fehler wird einmal gezeigt und mit dem Schließen vergessen.
    fehler?.let {
        // The dialog stays as long as letzterFehler holds a value, and closing it calls
        // RadioDienst.fehlerGelesen instead of clearing any state on this screen.
        WachdienstHinweisDialog(titel = "Radio", text = it, knopfText = "OK", onSchliessen = RadioDienst::fehlerGelesen)
    }
}

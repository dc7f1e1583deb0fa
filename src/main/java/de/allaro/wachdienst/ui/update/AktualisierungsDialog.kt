/*
 * Offers an app update once darfStoeren is true: it checks a single time against the installed
 * version code, then shows exactly one dialog chosen by state. The order is fixed: an error notice
 * first, nothing if no version is known, then the install-permission prompt, then download
 * progress, otherwise the offer. Each branch returns early, so only one dialog is ever visible.
 * All state is kept with remember, and the download runs in the composition's coroutine scope,
 * writing progress into state that LadeFortschritt draws.
 */
package de.allaro.wachdienst.ui.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import de.allaro.wachdienst.BuildConfig
import de.allaro.wachdienst.data.update.AppAktualisierung
import de.allaro.wachdienst.ui.theme.WachdienstDialog
import de.allaro.wachdienst.ui.theme.WachdienstHinweisDialog
import de.allaro.wachdienst.ui.theme.accentOrange
import de.allaro.wachdienst.ui.theme.dialogCard
import de.allaro.wachdienst.ui.theme.outlineMuted
import de.allaro.wachdienst.ui.theme.textMuted

import kotlinx.coroutines.launch

/**
 * Prüft still, ob eine neuere Version bereitsteht, und bietet sie
 * zum Herunterladen und Installieren an.
 *
 * @param darfStoeren die Prüfung startet erst, wenn dieser Wert wahr ist
 */
@Composable
fun AktualisierungsAngebot(darfStoeren: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the same AppAktualisierung instance survives recomposition instead of being
    // rebuilt each frame.
    val aktualisierung = remember { AppAktualisierung(context) }

    var fassung by remember { mutableStateOf<AppAktualisierung.Fassung?>(null) }
    var laedt by remember { mutableStateOf(false) }
    var fortschritt by remember { mutableFloatStateOf(0f) }
    var fehler by remember { mutableStateOf<String?>(null) }
    var erlaubnisNoetig by remember { mutableStateOf(false) }

    // Keyed on darfStoeren, so the effect reruns whenever that value changes. The fassung == null
    // check stops a second query while an offer is already pending.
    LaunchedEffect(darfStoeren) {
        if (darfStoeren && fassung == null) {
            // A null result leaves fassung null, which the early return below treats as nothing to
            // offer.
            fassung = aktualisierung.pruefe(BuildConfig.VERSION_CODE)
        }
    }

    // Has priority over every other dialog. Closing it clears only fehler, so after a failed
    // download the still-set fassung brings the offer back for another try.
    fehler?.let { text ->
        WachdienstHinweisDialog(
            titel = "Aktualisierung",
            text = text,
            onSchliessen = { fehler = null },
        )
        return
    }

    // Ends here when no version was found or the offer was dismissed or handed to the installer,
    // so nothing is rendered.
    val gefunden = fassung ?: return

    if (erlaubnisNoetig) {
        // Both buttons clear the flag. After returning from the settings, the user sees the offer
        // again and must confirm it anew, as the dialog text says.
        WachdienstDialog(
            titel = "Installation erlauben",
            text = "Android muss das Installieren aus dieser App einmalig freigeben. " +
                "Die Einstellung öffnet sich im nächsten Schritt; danach die Aktualisierung erneut starten.",
            bestaetigenText = "Einstellung öffnen",
            abbrechenText = "Später",
            onBestaetigen = {
                erlaubnisNoetig = false
                aktualisierung.oeffneErlaubnis()
            },
            onAbbrechen = { erlaubnisNoetig = false },
        )
        return
    }

    // The progress dialog replaces the offer until the download coroutine sets laedt back to
    // false.
    if (laedt) {
        LadeFortschritt(gefunden.versionName, fortschritt)
        return
    }

    WachdienstDialog(
        titel = "Neue Version",
        text = buildString {
            append("Version ").append(gefunden.versionName)
            append(" steht bereit (installiert: ${BuildConfig.VERSION_NAME}).")
            // Notes are appended only when present and not blank, so no empty paragraph appears.
            gefunden.notes?.takeIf { it.isNotBlank() }?.let { append("\n\n").append(it) }
            append("\n\nAndroid fragt zum Schluss noch einmal nach - das ist so vorgesehen.")
        },
        bestaetigenText = "Aktualisieren",
        abbrechenText = "Später",
        onBestaetigen = {
            if (!aktualisierung.darfInstallieren()) {
                // Without install permission no download starts; the prompt is shown first.
                erlaubnisNoetig = true
            } else {
                laedt = true
                // Reset so a repeated attempt does not start at the previous run's value.
                fortschritt = 0f
                scope.launch {
                    // The callback writes each progress report into state, which recomposes the
                    // bar. A null result counts as a failed download.
                    val datei = aktualisierung.lade(gefunden) { fortschritt = it }
                    laedt = false
                    if (datei != null) {
                        aktualisierung.installiere(datei)
                        // Clearing fassung removes the offer once the file has been handed to the
                        // installer.
                        fassung = null
                    } else {
                        fehler = "Die Datei konnte nicht geladen werden. " +
                            "Bitte Verbindung prüfen und später erneut versuchen."
                    }
                }
            }
        },
        onAbbrechen = { fassung = null },
    )
}

@Composable
private fun LadeFortschritt(versionName: String, fortschritt: Float) {
    // The empty onDismissRequest keeps back press and outside taps from closing it. Only the
    // caller leaving the loading state removes it.
    Dialog(onDismissRequest = {}) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = dialogCard,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "Wird geladen",
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "Version $versionName",
                    modifier = Modifier.padding(top = 6.dp),
                    color = textMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                LinearProgressIndicator(
                    progress = { fortschritt },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 18.dp),
                    color = accentOrange,
                    trackColor = outlineMuted,
                )
                // Truncates toward zero, for example 0.427 becomes 42.7 and shows as 42 %. This
                // assumes fortschritt lies between 0 and 1, the range LinearProgressIndicator
                // uses.
                Text(
                    "${(fortschritt * 100).toInt()} %",
                    modifier = Modifier.padding(top = 8.dp),
                    color = textMuted,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

/*
 * Lets an admin pick a site and one of its checkpoints from lists loaded through ApiService, then
 * scan an NFC chip and assign it to that checkpoint once the server confirms the chip is free. The
 * selection is stored as saveable ids, and the chosen site and checkpoint are worked out again
 * from the loaded list on each change. A LaunchedEffect watches the shared NfcTagBus tag together
 * with a waiting flag. When both are set, it consumes the tag and runs kontrollpunktChipErsetzen,
 * which checks the chip, replaces it and, on success, clears the checkpoint choice and reloads
 * through neuLaden. A tag read only counts after the scan button has armed the flag, and that
 * button first discards any tag already on the bus.
 */
package de.allaro.wachdienst.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Nfc
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.allaro.wachdienst.data.NfcTagBus
import de.allaro.wachdienst.data.api.ApiService
import de.allaro.wachdienst.data.model.AdminSiteCheckpointDto
import de.allaro.wachdienst.data.model.AdminSiteDto
import de.allaro.wachdienst.data.model.AdminSitesResponse
import de.allaro.wachdienst.ui.nachrichten.Kopfzeile
import de.allaro.wachdienst.ui.theme.WachdienstDialog
import de.allaro.wachdienst.ui.theme.WachdienstHinweisDialog
import de.allaro.wachdienst.ui.theme.accentOrange
import de.allaro.wachdienst.ui.theme.bgCard
import de.allaro.wachdienst.ui.theme.dangerRed
import de.allaro.wachdienst.ui.theme.outlineMuted
import de.allaro.wachdienst.ui.theme.successGreen
import de.allaro.wachdienst.ui.theme.textMuted

import kotlinx.coroutines.launch

import retrofit2.Response

/**
 * Admin-Seite: einem bestehenden Kontrollpunkt einen neuen NFC-Chip zuordnen.
 * Objekt und Kontrollpunkt werden aus Listen gewählt, danach wird der neue
 * Chip gescannt.
 */
@Composable
fun KontrollpunktErsetzenScreen(
    apiService: ApiService,
    onZurueck: () -> Unit,
) {
    // Only the ids are saveable. After the screen is recreated the ids survive but the list starts
    // empty, so the chosen site and checkpoint resolve again once the load effect fills the list.
    val objekte = remember { mutableStateOf<List<AdminSiteDto>>(emptyList()) }
    val objektId = rememberSaveable { mutableStateOf<Int?>(null) }
    val punktId = rememberSaveable { mutableStateOf<Int?>(null) }

    // This flag controls both the scan dialog and whether the tag effect reacts. meldung likewise
    // feeds both the green text and the success dialog.
    val wartetAufChip = remember { mutableStateOf(false) }
    val meldung = remember { mutableStateOf<String?>(null) }
    val fehler = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    val gelesenerTag by NfcTagBus.lastTagId.collectAsState()

    // This is null while no id is chosen or when the chosen id is missing from the current list,
    // for example after a reload that no longer contains that site.
    val objekt = remember(objekte.value, objektId.value) {
        objekte.value.firstOrNull { it.id == objektId.value }
    }
    // The checkpoint is looked up only inside the chosen site, so switching sites or clearing
    // punktId makes it null and hides the scan button.
    val punkt = remember(objekt, punktId.value) {
        objekt?.checkpoints?.firstOrNull { it.id == punktId.value }
    }

    // The Unit key makes the load run once each time the screen enters composition.
    LaunchedEffect(Unit) { neuLaden(objekte, fehler, apiService) }

    // Wartet die Seite auf einen Chip und wurde einer gelesen, wird er verbraucht
    // und dem gewählten Kontrollpunkt zugeordnet.
    LaunchedEffect(gelesenerTag, wartetAufChip.value) {
        // punkt is not a key of this effect. It is read from the composition in which the effect
        // started.
        val tag = gelesenerTag
        if (wartetAufChip.value && tag != null && punkt != null) {
            // Clearing the flag and consuming the tag change this effect's keys. When the effect
            // restarts, the flag is false, so the same tag cannot start a second replacement.
            wartetAufChip.value = false
            NfcTagBus.consume()
            // The work runs in the composition scope rather than in the effect itself. The key
            // changes just above cancel the effect's own coroutine, which would abort the network
            // calls halfway.
            scope.launch {
                kontrollpunktChipErsetzen(
                    apiService = apiService,
                    tag = tag,
                    ziel = punkt,
                    fehler = fehler,
                    meldung = meldung,
                    punktId = punktId,
                    objekte = objekte,
                )
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
    ) {
        Kopfzeile("PUNKT ERSETZEN", onZurueck)
        Column(modifier = Modifier.padding(14.dp)) {

            Abschnitt("OBJEKT")
            objekte.value.forEach { o ->
                val aktiv = objekt?.id == o.id
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 6.dp)
                        .background(bgCard, RoundedCornerShape(9.dp))
                        .border(
                            width = 1.dp,
                            color = if (aktiv) accentOrange else outlineMuted.copy(alpha = 0.3f),
                            shape = RoundedCornerShape(9.dp),
                        )
                        .clickable {
                            objektId.value = o.id
                            // Beim Objektwechsel den gewählten Kontrollpunkt verwerfen.
                            punktId.value = null
                        }
                        .padding(12.dp),
                ) {
                    Text(o.name, color = if (aktiv) accentOrange else Color.White,
                        fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                    // listOfNotNull drops a missing customer. A customer "Nord" with 3 checkpoints
                    // gives "Nord · 3 Kontrollpunkte", and no customer with 1 checkpoint gives
                    // just "1 Kontrollpunkt".
                    val anzahl = o.checkpoints.size
                    val zeile = listOfNotNull(
                        o.customer,
                        "$anzahl ${if (anzahl == 1) "Kontrollpunkt" else "Kontrollpunkte"}",
                    ).joinToString(" · ")
                    Text(zeile, color = textMuted, style = MaterialTheme.typography.labelSmall)
                }
            }

            // The checkpoint section appears only after a site has been chosen and is present in
            // the loaded list.
            if (objekt != null) {
                Abschnitt("ZU ERSETZENDER PUNKT")
                if (objekt.checkpoints.isEmpty()) {
                    Text(
                        "Dieses Objekt hat noch keine Kontrollpunkte. Unter " +
                            "\"Kontrollpunkt hinzufügen\" lassen sie sich anlegen.",
                        color = textMuted, style = MaterialTheme.typography.bodySmall,
                    )
                }
                objekt.checkpoints.forEach { p ->
                    val aktiv = punkt?.id == p.id
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 6.dp)
                            .background(bgCard, RoundedCornerShape(9.dp))
                            .border(
                                width = 1.dp,
                                color = if (aktiv) accentOrange else outlineMuted.copy(alpha = 0.3f),
                                shape = RoundedCornerShape(9.dp),
                            )
                            .clickable { punktId.value = p.id }
                            .padding(12.dp),
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(p.name, color = if (aktiv) accentOrange else Color.White,
                                fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                            // Der bisher hinterlegte Chip des Kontrollpunkts.
                            Text(
                                if (p.tagIdentifier == null) "kein Chip hinterlegt"
                                else "Chip ${p.tagIdentifier}",
                                color = textMuted, style = MaterialTheme.typography.labelSmall,
                            )
                            // The names of the rounds the checkpoint belongs to are joined with
                            // commas.
                            Text(
                                if (p.patrols.isEmpty()) "in keinem Rundgang"
                                else p.patrols.joinToString(", "),
                                color = textMuted, style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            }

            if (punkt != null) {
                // The click clears an old error and drops any tag already waiting on the bus, so a
                // chip read before the button was pressed is not used. Only then does it arm
                // waiting.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp)
                        .background(accentOrange, RoundedCornerShape(10.dp))
                        .clickable { fehler.value = null; NfcTagBus.consume(); wartetAufChip.value = true }
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                ) {
                    Icon(Icons.Filled.Nfc, null, tint = Color.Black, modifier = Modifier.size(17.dp))
                    Text(
                        "Neuen Chip für \"${punkt.name}\" scannen",
                        color = Color.Black, fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
            }

            fehler.value?.let { f ->
                Text(
                    text = f,
                    color = dangerRed,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 14.dp),
                )
            }
            meldung.value?.let { m ->
                Text(
                    text = m,
                    color = successGreen,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 14.dp),
                )
            }
        }
    }

    // Both dialog buttons only disarm waiting. A replacement already launched keeps running.
    if (wartetAufChip.value) {
        WachdienstDialog(
            titel = "Neuen Chip scannen",
            text = "Den neuen Chip jetzt an das Telefon halten. Er wird zuerst " +
                "geprüft und danach dem Kontrollpunkt zugeordnet.",
            bestaetigenText = "Abbrechen",
            abbrechenText = "Schließen",
            onAbbrechen = { wartetAufChip.value = false },
            onBestaetigen = { wartetAufChip.value = false },
        )
    }
    // Closing the dialog clears meldung, which also removes the green text above.
    meldung.value?.let {
        WachdienstHinweisDialog("Ersetzt", it, onSchliessen = { meldung.value = null })
    }
}

/** Lädt die Objekte mit ihren Kontrollpunkten neu. */
suspend fun neuLaden(
    objekte: MutableState<List<AdminSiteDto>>,
    fehler: MutableState<String?>,
    apiService: ApiService,
) {
    // runCatching turns any thrown exception into null. That null then takes the error branch and
    // shows "keine Verbindung" in place of a status code.
    val antwort: Response<AdminSitesResponse>? = runCatching { apiService.adminObjekte() }.getOrNull()
    if (antwort != null && antwort.isSuccessful) {
        // A successful response without a body empties the list, which also drops the derived site
        // and checkpoint.
        objekte.value = antwort.body()?.data ?: emptyList()
        fehler.value = null
    } else {
        // A 403 gets its own message. Any other failure shows its code, for example a 500 gives
        // "Objekte konnten nicht geladen werden (500).".
        fehler.value = if (antwort?.code() == 403) {
            "Nur Administratoren dürfen Kontrollpunkte ändern."
        } else {
            "Objekte konnten nicht geladen werden (${antwort?.code() ?: "keine Verbindung"})."
        }
    }
}

/** Admin-only chip replacement for a single checkpoint. */
suspend fun kontrollpunktChipErsetzen(
    apiService: ApiService,
    tag: String,
    ziel: AdminSiteCheckpointDto,
    fehler: MutableState<String?>,
    meldung: MutableState<String?>,
    punktId: MutableState<Int?>,
    objekte: MutableState<List<AdminSiteDto>>
) {
    // The chip is checked before it is assigned. Each failure writes fehler and returns early, so
    // adminTagErsetzen is only reached for a chip the check marks as free.
    val pruefung = try {
        apiService.adminTagPruefen(tag)
    } catch (e: Exception) {
        fehler.value = "Die Prüfung war nicht möglich: ${e.message ?: "keine Verbindung"}."
        return
    }
    if (!pruefung.isSuccessful) {
        fehler.value = "Die Prüfung war nicht möglich (Fehler ${pruefung.code()})."
        return
    }
    // Only an explicit true counts as free. A missing body or a missing frei value is treated as
    // occupied.
    if (pruefung.body()?.frei != true) {
        val belegt = pruefung.body()?.checkpoint
        fehler.value = "Dieser Chip gehört bereits zum Kontrollpunkt \"${belegt?.name}\"."
        return
    }
    val antwort = try {
        apiService.adminTagErsetzen(ziel.id, tag)
    } catch (e: Exception) {
        fehler.value = "Ersetzen nicht möglich: ${e.message ?: "keine Verbindung"}."
        return
    }
    // On success the checkpoint choice is cleared, which hides the scan button, and the list is
    // reloaded so the new chip appears under the checkpoint.
    if (antwort.isSuccessful) {
        meldung.value = "\"${ziel.name}\" trägt jetzt den neuen Chip. Bisherige Scans bleiben erhalten."
        punktId.value = null
        // neuLaden sets fehler again, to null or to a load error, after the success message has
        // been set.
        neuLaden(objekte, fehler, apiService)
    } else {
        // When grundAusAntwort yields null for the error body, the message falls back to the HTTP
        // status code.
        val grund = grundAusAntwort(antwort.errorBody()?.string())
        fehler.value = grund ?: "Ersetzen nicht möglich (Fehler ${antwort.code()})."
    }
}

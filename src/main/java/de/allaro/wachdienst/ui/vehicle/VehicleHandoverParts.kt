/*
 * Stateless Compose screens and dialogs for handing over or returning a vehicle: a header, vehicle
 * choice, a four-side photo walk-around, a condition check, odometer entry, and dialogs for
 * refusing the handover or aborting it. Every value shown comes from the caller, including the
 * photo and defect maps as SnapshotStateMap, and every change goes back through callbacks, so the
 * caller owns all state and decides which step comes next. Moving on is gated through BigAction's
 * enabled flag: four photos, a defect note when a defect is flagged, and a parseable odometer
 * value while nothing is being saved.
 */
package de.allaro.wachdienst.ui.vehicle

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.allaro.wachdienst.data.model.VehicleDto
import de.allaro.wachdienst.ui.theme.WachdienstDialog
import de.allaro.wachdienst.ui.theme.WachdienstEingabeDialog
import de.allaro.wachdienst.ui.theme.accentOrange
import de.allaro.wachdienst.ui.theme.bgCard
import de.allaro.wachdienst.ui.theme.dangerRed
import de.allaro.wachdienst.ui.theme.successGreen
import de.allaro.wachdienst.ui.theme.textMain
import de.allaro.wachdienst.ui.theme.textMuted
import de.allaro.wachdienst.ui.theme.wachdienstFieldColors
import java.io.File

/** Kopfzeile mit Zurück-Knopf, Titel, optionalem Untertitel und orangem Trennstrich. */
@Composable
fun HandoverHeader(
    title: String,
    subtitle: String?,
    onBack: () -> Unit,
) {
    // The header row sits above a thin orange separator line.
    Column {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück", tint = textMain)
            }
            Column {
                Text(title, color = textMain, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // Only null hides the subtitle; an empty string still lays out an empty Text line.
                subtitle?.let {
                    Text(it, color = accentOrange, fontSize = 13.sp)
                }
            }
        }
        // The Box has no content, so its height comes only from the 1dp top padding; because
        // background comes before padding, the whole 1dp strip is painted orange, and without the
        // padding the line would have zero height.
        Box(Modifier.fillMaxWidth().background(accentOrange).padding(top = 1.dp)) {}
    }
}

/** Fahrzeug waehlen (nur bei Dienstbeginn). */
@Composable
fun VehicleStep(
    vehicles: List<VehicleDto>,
    onSelect: (VehicleDto) -> Unit,
    onNoVehicle: () -> Unit,
) {
    // The list is a heading, one card per vehicle, and then the no-vehicle option; with an empty
    // vehicle list only the heading and that option appear.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Text("Fahrzeug wählen", color = textMain, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        // No key is given, so list items are identified by their position in vehicles.
        items(vehicles) { vehicle ->
            ElevatedCard(
                onClick = { onSelect(vehicle) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                    Text(vehicle.displayName)
                    Text(vehicle.licensePlate, fontSize = 12.sp, color = textMuted)
                }
            }
        }
        item {
            TextButton(onClick = onNoVehicle, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Filled.Close, contentDescription = null, modifier = Modifier.size(18.dp))
                // The two leading spaces stand in for a gap after the icon, since no Spacer is
                // placed between them.
                Text("  Diesen Dienst ohne Fahrzeug antreten")
            }
            Text(
                "Für Ehrenamtliche, die mit dem privaten Pkw kommen.",
                fontSize = 12.sp, color = textMuted,
            )
        }
    }
}

/** Rundgang: die vier Seiten werden einzeln fotografiert; erst wenn alle
 *  vier vorliegen, geht es weiter. */
@Composable
fun PhotoStep(
    photos: SnapshotStateMap<String, File>,
    onCapture: (String) -> Unit,
    onContinue: () -> Unit,
) {
    // The first value of each pair is the key looked up in photos and passed to onCapture; the
    // second is only the label. Renaming a key makes existing photos under the old key invisible
    // to this step.
    val sides = listOf(
        "front" to "Fahrzeug vorne",
        "rear" to "Fahrzeug hinten",
        "left" to "Linke Seite",
        "right" to "Rechte Seite",
    )
    // Only the four listed keys are counted, so other keys in the map never raise the count; a map
    // holding front, left and an unrelated key gives done = 2.
    val done = sides.count { photos.containsKey(it.first) }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The total of 4 is written out and must be changed together with the sides list.
        Text("Aufnahmen $done von 4", color = textMain, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(
            "Alle vier Seiten sind erforderlich. So fehlt hinterher nicht ausgerechnet " +
                "die Seite mit dem Schaden.",
            color = textMuted, fontSize = 13.sp, modifier = Modifier.padding(bottom = 6.dp),
        )
        // Each row reads the map directly, so a new or replaced photo in the SnapshotStateMap
        // recomposes that row.
        sides.forEach { (key, label) ->
            val taken = photos.containsKey(key)
            // The row stays clickable when a photo exists, so a tap on a finished side calls
            // onCapture again to retake it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(bgCard, RoundedCornerShape(12.dp))
                    .border(
                        1.dp,
                        if (taken) successGreen else textMuted.copy(alpha = 0.25f),
                        RoundedCornerShape(12.dp),
                    )
                    .clickable { onCapture(key) }
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    if (taken) Icons.Filled.CheckCircle else Icons.Filled.PhotoCamera,
                    contentDescription = null, tint = if (taken) successGreen else accentOrange,
                    modifier = Modifier.size(24.dp),
                )
                Column(Modifier.padding(start = 14.dp)) {
                    Text(label, color = textMain, fontWeight = FontWeight.SemiBold)
                    Text(
                        if (taken) "Aufgenommen · antippen zum Wiederholen"
                        else "Antippen zum Aufnehmen",
                        color = textMuted, fontSize = 12.sp,
                    )
                }
            }
        }
        // Continue is enabled only when done equals 4, that is, when all four sides have a photo.
        BigAction("WEITER ZUR ZUSTANDSPRÜFUNG", done == 4, accentOrange, onClick = onContinue)
    }
}

/** Zustand erfassen -- Antippen markiert einen Mangel. */
@Composable
fun ConditionStep(
    defects: SnapshotStateMap<String, Boolean>,
    onToggle: (String, Boolean) -> Unit,
    note: String,
    onNote: (String) -> Unit,
    hasDefect: Boolean,
    opsPhone: String?,
    opsCenterCalled: Boolean,
    onCall: () -> Unit,
    onContinue: () -> Unit,
) {
    // These labels are also the keys in defects and the values passed to onToggle, so renaming one
    // drops any stored state under the old name.
    val checks = listOf(
        "Beleuchtung", "Reifen und Profil", "Scheiben und Spiegel",
        "Karosserie / Lack", "Innenraum und Sauberkeit", "Verbandkasten und Warndreieck",
        "Betriebsstoffe",
    )
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Zustandsprüfung", color = textMain, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(
            "Antippen markiert einen Mangel.",
            color = textMuted, fontSize = 13.sp, modifier = Modifier.padding(bottom = 4.dp),
        )
        checks.forEach { check ->
            val bad = defects[check] == true
            // A tap passes the desired new state (!bad) and leaves storing it to the caller.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(bgCard, RoundedCornerShape(10.dp))
                    .border(
                        1.dp,
                        if (bad) dangerRed else textMuted.copy(alpha = 0.2f),
                        RoundedCornerShape(10.dp),
                    )
                    .clickable { onToggle(check, !bad) }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    if (bad) Icons.Filled.Warning else Icons.Filled.CheckCircle,
                    contentDescription = null,
                    tint = if (bad) dangerRed else successGreen, modifier = Modifier.size(20.dp),
                )
                Text(check, color = textMain, modifier = Modifier.padding(start = 12.dp))
                // The weighted empty Box takes the free width and pushes the status label to the
                // right edge.
                Box(Modifier.weight(1f))
                Text(
                    if (bad) "Mangel" else "i.O.",
                    color = if (bad) dangerRed else textMuted, fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // hasDefect is supplied by the caller and is not derived from defects here, so the caller
        // must keep it consistent with the map; the note field and the call option appear only
        // while it is true.
        if (hasDefect) {
            Text(
                "Mangel beschreiben (Pflicht)",
                color = dangerRed, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 8.dp),
            )
            OutlinedTextField(
                value = note,
                onValueChange = onNote,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Beschreibung des Mangels") },
                minLines = 3,
                colors = wachdienstFieldColors(),
            )
            // The call button needs a non-blank number and stays enabled after a call, so it can
            // be repeated; only its label changes.
            if (!opsPhone.isNullOrBlank()) {
                BigAction(
                    if (opsCenterCalled) "EINSATZLEITUNG ERNEUT ANRUFEN" else "EINSATZLEITUNG ANRUFEN",
                    true, dangerRed, Icons.Filled.Call, onClick = onCall,
                )
                Text(
                    "Ein Mangel ist der Einsatzleitung sofort zu melden. " +
                        "Der Anruf geht auch ohne Datenverbindung raus.",
                    color = textMuted, fontSize = 12.sp,
                )
            } else {
                Text(
                    "Keine Rufnummer der Einsatzleitung hinterlegt – bitte auf anderem Weg melden.",
                    color = accentOrange, fontSize = 12.sp,
                )
            }
        }
        // Continuing is possible with no defect, or with a note that has at least one
        // non-whitespace character; a note of only spaces keeps the button disabled.
        BigAction(
            "WEITER ZUM KM-STAND",
            !hasDefect || note.isNotBlank(),
            accentOrange,
            onClick = onContinue,
        )
    }
}

/** Kilometerstand erfassen. Abschliessen geht erst, wenn eine gueltige Zahl
 *  eingetragen ist. */
@Composable
fun OdometerStep(
    value: String,
    onValue: (String) -> Unit,
    lastKnown: Int?,
    isReturn: Boolean,
    saving: Boolean,
    onSubmit: () -> Unit,
) {
    // toIntOrNull returns null for an empty field, any non-digit character or a value beyond Int
    // range, so "12a" or "99999999999" disables submitting, while "-5" parses.
    val entered = value.toIntOrNull()
    /* Unplausible Werte werden nur als Hinweis angezeigt, nicht blockiert. */
    val warning = when {
        entered == null || lastKnown == null -> null
        entered < lastKnown -> "Der Wert liegt unter dem letzten bekannten Stand ($lastKnown km)."
        entered - lastKnown > 5000 ->
            "Das sind über 5.000 km mehr als zuletzt – bitte prüfen."
        else -> null
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Kilometerstand", color = textMain, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(
            if (lastKnown != null) "Zuletzt gemeldet: $lastKnown km"
            else "Für dieses Fahrzeug ist noch kein km-Stand bekannt.",
            color = textMuted, fontSize = 13.sp,
        )
        OutlinedTextField(
            value = value,
            onValueChange = onValue,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Aktueller km-Stand") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            colors = wachdienstFieldColors(),
        )
        if (warning != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Filled.Warning, contentDescription = null,
                    tint = accentOrange, modifier = Modifier.size(18.dp),
                )
                Text(
                    warning,
                    color = accentOrange, fontSize = 12.sp,
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
        }
        // saving is checked first, so the saving label replaces both completion labels while a
        // save runs.
        BigAction(
            when {
                saving -> "WIRD GESPEICHERT ..."
                isReturn -> "ABGABE ABSCHLIESSEN"
                else -> "ÜBERNAHME ABSCHLIESSEN"
            },
            entered != null && !saving,
            successGreen,
            Icons.Filled.CheckCircle,
            onClick = onSubmit,
        )
        Text(
            "Der Vorgang wird zuerst auf dem Gerät gespeichert und danach übertragen " +
                "– auch ohne Netz.",
            color = textMuted, fontSize = 12.sp,
        )
    }
}

/**
 * A dialog for refusing the handover, in which the reason is held by the caller and fed back
 * through onReason. "Melden" stays disabled until the reason has non-whitespace text, and
 * onConfirm or onDismiss only report the choice.
 */
@Composable
fun RefuseDialog(
    reason: String,
    onReason: (String) -> Unit,
    /* Rufnummer der Einsatzleitung; ist sie hinterlegt, bietet der Dialog einen Anruf an. */
    opsPhone: String?,
    opsCenterCalled: Boolean,
    onCall: () -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    WachdienstEingabeDialog(
        titel = "Übernahme nicht möglich",
        text = "Der Dienst wird freigegeben, der Vorgang aber festgehalten. Bitte kurz begründen.",
        bestaetigenText = "Melden",
        bestaetigenAktiv = reason.isNotBlank(),
        onBestaetigen = onConfirm,
        onAbbrechen = onDismiss,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedTextField(
                value = reason,
                onValueChange = onReason,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Grund, z. B. Sachschaden") },
                colors = wachdienstFieldColors(),
                minLines = 2,
            )
            // The call link appears only for a non-blank number and stays tappable after a call;
            // only its wording changes.
            if (!opsPhone.isNullOrBlank()) {
                Row(
                    modifier = Modifier.clickable { onCall() },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Filled.Call, contentDescription = null,
                        tint = accentOrange, modifier = Modifier.size(18.dp),
                    )
                    Text(
                        if (opsCenterCalled) "Einsatzleitung erneut anrufen" else "Einsatzleitung anrufen",
                        color = accentOrange, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
            }
        }
    }
}

/** Rueckfrage, bevor ein begonnener Vorgang samt Aufnahmen verworfen wird. */
@Composable
fun AbortDialog(photoCount: Int, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Only a count of exactly 1 gets the singular sentence; every other count, including 0, uses
    // the plural sentence with the number.
    WachdienstDialog(
        titel = "Vorgang abbrechen?",
        text = if (photoCount == 1) "Die bereits gemachte Aufnahme wird verworfen."
        else "Die bereits gemachten $photoCount Aufnahmen werden verworfen.",
        bestaetigenText = "Verwerfen",
        abbrechenText = "Weiter",
        onBestaetigen = onConfirm,
        onAbbrechen = onDismiss,
    )
}

/**
 * A full-width action button drawn from a Row. When disabled, clickable(enabled = false) ignores
 * taps and the colors fall back to the card background with muted border and text. The top padding
 * comes before background, so the 8dp gap stays outside the colored area, while the 16dp vertical
 * padding comes after clickable and is part of the tappable area.
 */
@Composable
fun BigAction(
    text: String,
    enabled: Boolean,
    color: Color,
    icon: ImageVector? = null,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .background(if (enabled) color else bgCard, RoundedCornerShape(10.dp))
            .border(1.dp, if (enabled) color else textMuted.copy(alpha = 0.3f), RoundedCornerShape(10.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            // The 4dp end padding lies inside the 20dp size, so the icon itself is drawn 16dp
            // wide.
            Icon(icon, contentDescription = null, tint = if (enabled) textMain else textMuted, modifier = Modifier.size(20.dp).padding(end = 4.dp))
        }
        Text(text, color = if (enabled) textMain else textMuted, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

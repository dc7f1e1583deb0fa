/*
 * Provides three themed Compose dialogs: a confirm dialog, a notice dialog with a single button,
 * and an input dialog that shows caller-supplied content. Each public function wraps a window
 * Dialog around a rounded Surface coloured dialogCard and passes its parameters on to a private
 * content composable. That composable stacks a header (DialogKopf) above a right-aligned button
 * row (DialogKnoepfe) inside a column padded by 24 dp. None of the functions holds any state, so
 * the caller decides when a dialog is shown and must stop composing it from within the callbacks.
 */
package de.allaro.wachdienst.ui.theme

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/**
 * Einheitlicher Bestätigungsdialog im App-Look. Ist [onVerwerfen] gesetzt, wird es beim
 * Schließen des Dialogs von außen statt [onAbbrechen] aufgerufen.
 */
@Composable
fun WachdienstDialog(
    titel: String,
    text: String? = null,
    bestaetigenText: String = "Ja",
    abbrechenText: String = "Abbrechen",
    bestaetigenAktiv: Boolean = true,
    titelGroesse: TextUnit = 20.sp,
    onVerwerfen: (() -> Unit)? = null,
    onBestaetigen: () -> Unit,
    onAbbrechen: () -> Unit,
) {
    // Back presses and taps outside go to onVerwerfen when it is given, otherwise to onAbbrechen.
    // The Abbrechen button itself always calls onAbbrechen, so a caller can tell an explicit
    // cancel apart from a dismissal.
    Dialog(onDismissRequest = onVerwerfen ?: onAbbrechen) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = dialogCard,
        ) {
            // The arguments are positional, and abbrechenText and bestaetigenText are neighbouring
            // Strings. If the private signature is reordered without updating this call, it still
            // compiles but the two button labels are silently swapped.
            WachdienstDialogInhalt(
                titelGroesse, titel, text, onAbbrechen,
                onBestaetigen, bestaetigenAktiv, abbrechenText,
                bestaetigenText
            )
        }
    }
}

/**
 * Einheitlicher Hinweisdialog im App-Look mit einem Knopf zum Schließen.
 */
@Composable
fun WachdienstHinweisDialog(
    titel: String,
    text: String? = null,
    knopfText: String = "Verstanden",
    onSchliessen: () -> Unit,
) {
    // Both a dismissal and the single button call onSchliessen, so every way of leaving this
    // dialog ends up in the same callback.
    Dialog(onDismissRequest = onSchliessen) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = dialogCard,
        ) {
            WachdienstHinweisDialogInhalt(titel, text, onSchliessen, knopfText)
        }
    }
}

/**
 * Einheitlicher Dialog mit eigenem Inhalt: Titel, Text, [inhalt]
 * sowie Bestätigen- und Abbrechen-Aktionen.
 */
@Composable
fun WachdienstEingabeDialog(
    titel: String,
    text: String? = null,
    bestaetigenText: String = "Ja",
    abbrechenText: String = "Abbrechen",
    bestaetigenAktiv: Boolean = true,
    titelGroesse: TextUnit = 20.sp,
    onBestaetigen: () -> Unit,
    onAbbrechen: () -> Unit,
    inhalt: @Composable () -> Unit,
) {
    // There is no separate dismiss callback here, so tapping outside or pressing back behaves
    // exactly like pressing Abbrechen.
    Dialog(onDismissRequest = onAbbrechen) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = dialogCard,
        ) {
            WachdienstEingabeDialogInhalt(
                titelGroesse, titel, text, inhalt, onAbbrechen,
                onBestaetigen, bestaetigenAktiv, abbrechenText,
                bestaetigenText
            )
        }
    }
}

/** Titel und (optional) Text eines Dialogs. */
@Composable
private fun DialogKopf(titelGroesse: TextUnit, titel: String, text: String?) {
    Text(titel, color = textMain, fontSize = titelGroesse, fontWeight = FontWeight.Bold)
    // When text is null, neither the second Text nor its 12 dp gap is emitted.
    text?.let { Text(it, color = textMuted, modifier = Modifier.padding(top = 12.dp)) }
}

/** Knopfzeile: Abbrechen (falls gesetzt) und Bestätigen, rechtsbündig. */
@Composable
private fun DialogKnoepfe(
    abbrechenText: String?, onAbbrechen: () -> Unit,
    bestaetigenText: String, bestaetigenAktiv: Boolean, onBestaetigen: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(top = 20.dp), horizontalArrangement = Arrangement.End) {
        // A null abbrechenText removes the cancel button entirely. Among these callers, only the
        // notice dialog passes null.
        abbrechenText?.let { TextButton(onClick = onAbbrechen) { Text(it, color = textMuted) } }
        // When bestaetigenAktiv is false, the button ignores clicks and its label switches from
        // accentOrange to textMuted so that it looks disabled.
        TextButton(onClick = onBestaetigen, enabled = bestaetigenAktiv) {
            Text(bestaetigenText, color = if (bestaetigenAktiv) accentOrange else textMuted, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * This composable takes abbrechenText as a non-null String, so the confirm dialog always shows a
 * cancel button.
 */
@Composable
private fun WachdienstDialogInhalt(
    titelGroesse: TextUnit, titel: String, text: String?, onAbbrechen: () -> Unit,
    onBestaetigen: () -> Unit, bestaetigenAktiv: Boolean, abbrechenText: String, bestaetigenText: String,
) {
    Column(Modifier.padding(24.dp)) {
        DialogKopf(titelGroesse, titel, text)
        DialogKnoepfe(abbrechenText, onAbbrechen, bestaetigenText, bestaetigenAktiv, onBestaetigen)
    }
}

@Composable
private fun WachdienstHinweisDialogInhalt(titel: String, text: String?, onSchliessen: () -> Unit, knopfText: String) {
    Column(Modifier.padding(24.dp)) {
        // The title size is fixed at 20 sp, matching the other dialogs' default, because the
        // notice dialog has no size parameter.
        DialogKopf(20.sp, titel, text)
        // onSchliessen is passed twice: once as the cancel callback, which is never shown because
        // its text is null, and once for the confirm button, which stays enabled at all times.
        DialogKnoepfe(null, onSchliessen, knopfText, true, onSchliessen)
    }
}

@Composable
private fun WachdienstEingabeDialogInhalt(
    titelGroesse: TextUnit, titel: String, text: String?, inhalt: @Composable () -> Unit, onAbbrechen: () -> Unit,
    onBestaetigen: () -> Unit, bestaetigenAktiv: Boolean, abbrechenText: String, bestaetigenText: String,
) {
    Column(Modifier.padding(24.dp)) {
        DialogKopf(titelGroesse, titel, text)
        // The caller's content gets its own column with a 12 dp top gap, placing it between the
        // header and the buttons. Any values it edits have to be held by the caller.
        Column(Modifier.padding(top = 12.dp)) { inhalt() }
        DialogKnoepfe(abbrechenText, onAbbrechen, bestaetigenText, bestaetigenAktiv, onBestaetigen)
    }
}

/*
 * Builds a stateless admin menu in Jetpack Compose: a header with a back action, followed by two
 * labelled groups of tappable rows. The private Eintrag helper draws each row and calls only the
 * callback it was given, so navigation and any state stay with the caller. No call order applies;
 * each tap is forwarded unchanged.
 */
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AddLocationAlt
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.allaro.wachdienst.ui.nachrichten.Kopfzeile
import de.allaro.wachdienst.ui.theme.accentOrange
import de.allaro.wachdienst.ui.theme.bgCard
import de.allaro.wachdienst.ui.theme.outlineMuted
import de.allaro.wachdienst.ui.theme.textMuted

/**
 * Das Admin-Menü: die Aufgaben der erweiterten Ansicht gebündelt. Es hält selbst
 * keinen Zustand, sondern reicht jede Wahl an die übergebenen Callbacks weiter.
 */
@Composable
fun AdminScreen(
    onKontrollpunktAnlegen: () -> Unit,
    onKontrollpunktErsetzen: () -> Unit,
    onRundgangVerwalten: () -> Unit,
    onSchichtplanung: () -> Unit,
    onZurueck: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        // The back callback goes only to the shared header; this screen never calls it itself.
        Kopfzeile("ADMINISTRATION", onZurueck)

        Text(
            "KONTROLLPUNKTE", color = textMuted, style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(start = 16.dp, top = 14.dp, bottom = 6.dp)
        )
        // spacedBy puts 8 dp between the rows of this group. The second group has no such spacing
        // because it holds one row, so rows added there would touch unless spacedBy is added too.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(horizontal = 14.dp)) {
            Eintrag(Icons.Filled.AddLocationAlt, "Kontrollpunkt hinzufügen",
                "Am Objekt anlegen und in einen Rundgang übernehmen", onKontrollpunktAnlegen)
            Eintrag(Icons.Filled.SwapHoriz, "Kontrollpunkt ersetzen",
                "Abgerissenen oder defekten Chip durch einen neuen tauschen", onKontrollpunktErsetzen)
            Eintrag(Icons.Filled.EditNote, "Rundgang verwalten",
                "Punkte umbenennen, Reihenfolge ändern, Pflicht/optional, entfernen", onRundgangVerwalten)
        }

        // The 20 dp top padding, against 14 dp on the first heading, sets the second group further
        // apart.
        Text(
            "DIENSTPLAN", color = textMuted, style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(start = 16.dp, top = 20.dp, bottom = 6.dp)
        )
        Column(modifier = Modifier.padding(horizontal = 14.dp)) {
            Eintrag(Icons.Filled.CalendarMonth, "Mehrere Tage einteilen",
                "Mitarbeiter einer Schicht zuweisen oder herausnehmen", onSchichtplanung)
        }
    }
}

/**
 * The background and the translucent border use the same 10 dp rounded shape, so the fill and
 * outline line up. Because clickable comes before padding, the whole card, including its inner 14
 * dp padding, is the touch area.
 */
@Composable
private fun Eintrag(symbol: ImageVector, titel: String, beschreibung: String, onKlick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(bgCard, RoundedCornerShape(10.dp))
            .border(1.dp, outlineMuted.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
            .clickable { onKlick() }
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null contentDescription leaves screen readers with only the title and description
        // texts.
        Icon(symbol, null, tint = accentOrange, modifier = Modifier.size(20.dp))
        // weight(1f) gives the text column all remaining width, which keeps the arrow at the right
        // edge and makes long descriptions wrap instead of pushing it out.
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(titel, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
            Text(beschreibung, color = textMuted, style = MaterialTheme.typography.labelSmall)
        }
        // The auto-mirrored arrow flips direction in right-to-left layouts.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = textMuted, modifier = Modifier.size(20.dp))
    }
}

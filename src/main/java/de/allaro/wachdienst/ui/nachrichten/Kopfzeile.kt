/*
 * Draws a full-width header row for subpages: an icon button that calls the given onZurueck
 * callback and, next to it, the title in bold at 17 sp, both vertically centred and tinted with
 * the theme's textMain colour.
 */
package de.allaro.wachdienst.ui.nachrichten

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.allaro.wachdienst.ui.theme.textMain

/** Kopfzeile der Unterseiten: Zurück-Knopf und Titel. */
@Composable
fun Kopfzeile(titel: String, onZurueck: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onZurueck) {
            // The auto-mirrored arrow flips in right-to-left layouts, and the content description
            // is what screen readers announce.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück", tint = textMain)
        }
        Text(titel, color = textMain, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}

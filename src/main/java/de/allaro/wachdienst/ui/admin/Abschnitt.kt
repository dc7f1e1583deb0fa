package de.allaro.wachdienst.ui.admin

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.allaro.wachdienst.ui.theme.textMuted

/** Abschnittsüberschrift der Admin-Seiten (wie "KONTROLLPUNKTE" im Admin-Menü). */
@Composable
fun Abschnitt(titel: String) {
    Text(titel, color = textMuted, style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(top = 14.dp, bottom = 6.dp))
}
